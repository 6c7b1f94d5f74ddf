package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.DESFireEV1.CommunicationType;

/**
 * The files of a DESFire application: their types, and the settings a file is created with or
 * reports through GetFileSettings.
 */
public class DESFireFile {

	/**
	 * The modules of the card object that last set them.
	 */
	public static CustomModules modules;

	/**
	 * File types in the order of their type byte; createCode is the command that creates one.
	 */
	public enum FileType {
		/**
		 * Do not reorder these values: get() looks types up by their position, not by createCode.
		 */
		DataStandard(0xCD), DataBackup(0xCB), Value(0xCC), RecordLinear(0xC1), RecordCyclic(0xC0), TransactionMac(0xCE);

		final byte createCode;

		FileType(int createCode) {
			// The cast keeps the bit pattern, so codes above 0x7F become negative Java bytes.
			this.createCode = (byte) createCode;
		}

		/**
		 * The type with the given type byte, or null for a byte no type has.
		 */
		public static FileType get(byte type) {
			// The type byte is the position in the list. For example, 2 gives Value, while any
			// negative byte or a byte of 6 or more gives null.
			return (type >= 0 && type < values().length) ? values()[type] : null;
		}
	}

	/**
	 * What every file has: its type, how its data travels, and its four access keys (0x0 to 0xD a
	 * key number, 0xE free access, 0xF no access). Cards that report additional access conditions
	 * give their count and 2 bytes for each.
	 */
	public static class FileSettings {
		public final FileType mType;
		public final CommunicationType mCommunicationType;
		public final int readWriteKey;
		public final int changeKey;
		public final int readKey;
		public final int writeKey;
		public final byte additionalAccessCount;
		public final byte[] additionalAccessRights;

		FileSettings(FileType type, CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, byte count,
				byte[] rights) {
			this.mType = type;
			this.mCommunicationType = commType;
			this.readWriteKey = readWriteKey;
			this.changeKey = changeKey;
			this.readKey = readKey;
			this.writeKey = writeKey;
			this.additionalAccessCount = count;
			this.additionalAccessRights = rights;
		}

		/**
		 * The bytes that follow the file number (and ISO file ID) in the command creating such a
		 * file: communication setting, access rights (read&amp;write and change key in the first
		 * byte, read and write key in the second), then the type's own fields, numbers low byte
		 * first.
		 */
		static byte[] toByteArray(FileSettings settings) {
			// Each access byte packs two key numbers, high nibble first. For example, readWriteKey
			// 0xE with changeKey 0x0 gives 0xE0, and readKey 1 with writeKey 2 gives 0x12.
			byte[] head = { settings.mCommunicationType.code, (byte) ((settings.readWriteKey << 4) | (settings.changeKey & 0x0F)),
					(byte) ((settings.readKey << 4) | (settings.writeKey & 0x0F)) };
			byte[] tail;
			switch (settings.mType) {
			case Value:
				// The subclass constructors fix mType to match their class, which is what makes
				// this cast hold.
				ValueFileSettings value = (ValueFileSettings) settings;
				// The tail is 13 bytes: lower limit, upper limit and value at 4 bytes each, then 1
				// byte for limited credit.
				tail = CustomModules.getUtility().append(new byte[][] { DESFireEV1.padSize(value.lowerLimit, 4), DESFireEV1.padSize(value.upperLimit, 4),
						DESFireEV1.padSize(value.value, 4), { (byte) (value.limitedCreditEnabled ? 1 : 0) } });
				break;
			case RecordLinear:
			case RecordCyclic:
				LinearRecordFileSettings record = (LinearRecordFileSettings) settings;
				// Both record types share this 6-byte tail of record size and maximum record
				// count. currentRecords is not sent.
				tail = CustomModules.getUtility().append(DESFireEV1.padSize(record.recordSize, 3), DESFireEV1.padSize(record.maxRecords, 3));
				break;
			case TransactionMac:
				Ev2TransactionMacFileSettings tmac = (Ev2TransactionMacFileSettings) settings;
				// The tail is the key length plus 2 bytes, so a 16-byte key gives 18 bytes.
				tail = CustomModules.getUtility().append(new byte[][] { { tmac.keyOption }, tmac.key, { tmac.keyVersion } });
				break;
			default:
				// DataStandard and DataBackup end up here, with the file size in 3 bytes.
				tail = DESFireEV1.padSize(((StdDataFileSettings) settings).fileSize, 3);
				break;
			}
			return CustomModules.getUtility().append(head, tail);
		}
	}

	public static class StdDataFileSettings extends FileSettings {
		public final int fileSize;

		public StdDataFileSettings(CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, int fileSize) {
			// No additional access conditions: the count is 0 and the rights are null.
			this(FileType.DataStandard, commType, readWriteKey, changeKey, readKey, writeKey, fileSize, (byte) 0, null);
		}

		public StdDataFileSettings(CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, int fileSize, byte count,
				byte[] rights) {
			this(FileType.DataStandard, commType, readWriteKey, changeKey, readKey, writeKey, fileSize, count, rights);
		}

		/**
		 * This constructor is package-private so that BackupDataFileSettings can supply its own
		 * file type.
		 */
		StdDataFileSettings(FileType type, CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, int fileSize,
				byte count, byte[] rights) {
			super(type, commType, readWriteKey, changeKey, readKey, writeKey, count, rights);
			this.fileSize = fileSize;
		}
	}

	/**
	 * A data file whose writes take effect only on commitTransaction.
	 */
	public static class BackupDataFileSettings extends StdDataFileSettings {

		public BackupDataFileSettings(CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, int fileSize) {
			super(FileType.DataBackup, commType, readWriteKey, changeKey, readKey, writeKey, fileSize, (byte) 0, null);
		}

		public BackupDataFileSettings(CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, int fileSize, byte count,
				byte[] rights) {
			super(FileType.DataBackup, commType, readWriteKey, changeKey, readKey, writeKey, fileSize, count, rights);
		}
	}

	/**
	 * A value file; value is the initial value on creation and the limited credit value in the
	 * settings a card reports.
	 */
	public static class ValueFileSettings extends FileSettings {
		public final int lowerLimit;
		public final int upperLimit;
		public final int value;
		public final boolean limitedCreditEnabled;

		public ValueFileSettings(CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, int lowerLimit, int upperLimit,
				int value, boolean limitedCreditEnabled) {
			this(commType, readWriteKey, changeKey, readKey, writeKey, lowerLimit, upperLimit, value, limitedCreditEnabled, (byte) 0, null);
		}

		public ValueFileSettings(CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, int lowerLimit, int upperLimit,
				int value, boolean limitedCreditEnabled, byte count, byte[] rights) {
			super(FileType.Value, commType, readWriteKey, changeKey, readKey, writeKey, count, rights);
			this.lowerLimit = lowerLimit;
			this.upperLimit = upperLimit;
			this.value = value;
			this.limitedCreditEnabled = limitedCreditEnabled;
		}
	}

	/**
	 * A record file; currentRecords is only known from the settings a card reports.
	 */
	public static class LinearRecordFileSettings extends FileSettings {
		public final int recordSize;
		public final int maxRecords;
		public final int currentRecords;

		public LinearRecordFileSettings(CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, int recordSize,
				int maxRecords, int currentRecords) {
			this(FileType.RecordLinear, commType, readWriteKey, changeKey, readKey, writeKey, recordSize, maxRecords, currentRecords, (byte) 0, null);
		}

		public LinearRecordFileSettings(CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, int recordSize,
				int maxRecords, int currentRecords, byte count, byte[] rights) {
			this(FileType.RecordLinear, commType, readWriteKey, changeKey, readKey, writeKey, recordSize, maxRecords, currentRecords, count, rights);
		}

		/**
		 * This constructor is package-private so that CyclicRecordFileSettings can supply
		 * RecordCyclic.
		 */
		LinearRecordFileSettings(FileType type, CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, int recordSize,
				int maxRecords, int currentRecords, byte count, byte[] rights) {
			super(type, commType, readWriteKey, changeKey, readKey, writeKey, count, rights);
			this.recordSize = recordSize;
			this.maxRecords = maxRecords;
			this.currentRecords = currentRecords;
		}
	}

	/**
	 * A record file that overwrites its oldest record once it is full.
	 */
	public static class CyclicRecordFileSettings extends LinearRecordFileSettings {

		public CyclicRecordFileSettings(CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, int recordSize,
				int maxRecords, int currentRecords) {
			super(FileType.RecordCyclic, commType, readWriteKey, changeKey, readKey, writeKey, recordSize, maxRecords, currentRecords, (byte) 0, null);
		}

		public CyclicRecordFileSettings(CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, int recordSize,
				int maxRecords, int currentRecords, byte count, byte[] rights) {
			super(FileType.RecordCyclic, commType, readWriteKey, changeKey, readKey, writeKey, recordSize, maxRecords, currentRecords, count, rights);
		}
	}

	/**
	 * The transaction MAC file of an EV2 application, with the option byte, the 16-byte key and
	 * the version of its transaction MAC key.
	 */
	public static class Ev2TransactionMacFileSettings extends FileSettings {
		public final byte keyOption;
		public final byte[] key;
		public final byte keyVersion;

		public Ev2TransactionMacFileSettings(CommunicationType commType, int readWriteKey, int changeKey, int readKey, int writeKey, byte keyOption,
				byte[] key, byte keyVersion) {
			// A transaction MAC file never carries additional access conditions here.
			super(FileType.TransactionMac, commType, readWriteKey, changeKey, readKey, writeKey, (byte) 0, null);
			this.keyOption = keyOption;
			// The array is kept as passed, so changing it afterwards changes the bytes toByteArray
			// sends.
			this.key = key;
			this.keyVersion = keyVersion;
		}
	}
}
