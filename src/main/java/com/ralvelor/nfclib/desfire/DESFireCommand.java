package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

/**
 * Builds one card command as a byte payload and hands it out in chunks of at most 60 bytes through
 * nextChunk; a class-00 ISO command goes out whole. An instance is single use, because offset and
 * hasMore are never reset.
 */
final class DESFireCommand {

	byte[] frame = null;
	byte[] data = null;
	byte[] trailer = null;
	private byte[] payload= null;
	/**
	 * A value of -1 means the payload is not yet assembled. nextChunk builds it on the first call
	 * only, so changing frame, data or trailer after that call has no effect.
	 */
	private int payloadLength = -1;

	int state = DESFireCommand.ChunkState.IDLE;
	private int offset = 0;
	boolean hasMore = true;
	public boolean sendComplete=false;

	private byte instruction;
	private byte leByte;
	private boolean appendLe;

	final DESFireEV1.CommandSet commandSet;
	final DESFireEV1.CommunicationType communicationType;

	/**
	 * ISO command with no body: 00 INS P1 P2 followed by p3 as the Le byte. This frame has four
	 * bytes, so nextChunk sets no Lc and just appends Le.
	 */
	public DESFireCommand(byte instruction,byte p1,byte p2,byte p3, final DESFireEV1.CommunicationType communicationType){
		this.frame= new byte[] {0x00,(byte) instruction,p1,p2};
		this.instruction = instruction;
		this.leByte=p3;
		this.appendLe=true;
		this.commandSet=DESFireEV1.CommandSet.ISO;
		this.communicationType=communicationType;
	}

	/**
	 * ISO command with a body. The fifth byte is an Lc placeholder that nextChunk overwrites with
	 * the body length. No Le is appended. The data array is copied, so later changes by the caller
	 * do not reach the command.
	 */
	public DESFireCommand(byte instruction,byte p1,byte p2,byte[] data,final DESFireEV1.CommunicationType communicationType){
		if(data != null) {
			this.instruction = instruction;
			this.frame = new byte[]{0x00,(byte) instruction, p1, p2, 0x00};
			this.appendLe= false;
			this.data = Arrays.copyOf(data, data.length);
			this.commandSet= DESFireEV1.CommandSet.ISO;
			this.communicationType=communicationType;
		} else {
			throw  new NullPointerException("DESFireCommand constructor - data == null");
		}
	}

	/**
	 * Builds a command with the fixed instruction 0x88, a copied data body and ne as the trailing
	 * Le byte.
	 */
	public DESFireCommand(byte p1,byte p2,byte[] data,byte ne, final DESFireEV1.CommunicationType communicationType){
		if(data != null) {
			this.instruction = (byte) 0x88;
			this.frame = new byte[]{0x00, (byte) 0x88, p1, p2, 0x00};
			this.leByte = ne;
			this.appendLe = true;

			this.data = Arrays.copyOf(data, data.length);
			this.commandSet= DESFireEV1.CommandSet.ISO;
			this.communicationType=communicationType;
		} else {
			throw  new NullPointerException("DESFireCommand constructor - data == null");
		}
	}


	/**
	 * A Native frame is the bare instruction byte. An ISO frame wraps the instruction as 90 INS 00
	 * 00 Lc and ends with Le 00. frame stays null for any other command set.
	 */
	public DESFireCommand(byte instruction,final DESFireEV1.CommunicationType communicationType, DESFireEV1.CommandSet commandSet){
		this.instruction = instruction;
		switch(commandSet){
		case Native:{
			this.frame= CustomModules.getUtility().append(instruction, new byte[][]{});
			this.appendLe=false;

			break;
		}
		case ISO:{
			this.frame= new byte[] {(byte)0x90,instruction,0x00,0x00,0x00};
			this.leByte=0x00;
			this.appendLe=true;

			break;
		}
		}
		this.commandSet=commandSet;
		this.communicationType=communicationType;
	}

	/**
	 * Like the previous constructor, but places header right after the instruction. An empty
	 * header is rejected rather than silently producing a frame with no header.
	 */
	public DESFireCommand(byte instruction,byte[] header,final DESFireEV1.CommunicationType communicationType, DESFireEV1.CommandSet commandSet){
		this.instruction=instruction;
		if(header != null) {
			if(header.length > 0) {

				switch(commandSet){
				case Native:{
					this.frame= CustomModules.getUtility().append(instruction, header);
					this.appendLe=false;
					break;
				}
				case ISO:{
					this.frame = new byte[] {(byte)0x90,instruction,0x00,0x00,0x00};
					this.frame=CustomModules.getUtility().append(new byte[][]{this.frame,header});
					this.leByte=0x00;
					this.appendLe=true;
					break;
				}
				}
			} else {
				throw  new IllegalArgumentException("DESFireCommand constructor - header.length == 0");
			}
		} else{
			throw  new NullPointerException("DESFireCommand constructor - header == null");
		}
		this.commandSet=commandSet;
		this.communicationType=communicationType;
	}


	/**
	 * The header may be null here, unlike in the previous constructor. For ISO with empty data and
	 * no header, the frame is built without an Lc byte. If there is still no body after the header, nextChunk
	 * trims the payload back to four bytes.
	 */
	public DESFireCommand(byte instruction,byte[] header, byte[] data,final DESFireEV1.CommunicationType communicationType,DESFireEV1.CommandSet commandSet){

		if(data != null) {

			this.instruction= instruction;

			switch(commandSet){
			case Native:{
				if(header != null)this.frame= CustomModules.getUtility().append(instruction, header);
				else this.frame= CustomModules.getUtility().append(instruction, new byte[][]{});
				this.appendLe=false;
				break;
			}
			case ISO:{
				if(data.length > 0 || header != null)
					this.frame = new byte[] {(byte)0x90,instruction,0x00,0x00,0x00};
				else
					this.frame = new byte[] {(byte)0x90,instruction,0x00,0x00};
				if(header!= null) this.frame=CustomModules.getUtility().append(new byte[][]{this.frame,header});
				this.leByte=0x00;
				this.appendLe=true;
				break;
			}
			}
			this.data= Arrays.copyOf(data, data.length);
			this.commandSet=commandSet;
			this.communicationType=communicationType;
		} else {
			throw  new NullPointerException("DESFireCommand constructor -data == null");
		}
	}





	/**
	 * Returns the next piece to send, or null once everything has gone out. Native payloads over 60
	 * bytes go out as a 60-byte first part, then 0xAF plus up to 59 bytes per part. For
	 * example, 130 bytes is sent as 60, then 1+59, then 1+11.
	 */
	public final byte[] nextChunk(){
		//Construct packet
		if(payloadLength == -1) {
			if (frame != null)
				payload = Arrays.copyOf(frame,frame.length);

			if (data != null)
				payload =CustomModules.getUtility().append(new byte[][]{payload, data});

			if (trailer != null)
				payload = CustomModules.getUtility().append(new byte[][]{payload,trailer});

			// ISO Lc counts everything after the 5-byte header, so header plus data. When there is
			// no body, the payload is cut to four bytes, which drops the Lc placeholder.
			if(commandSet==DESFireEV1.CommandSet.ISO) {
				if((payload.length-5)>0) payload[4] = (byte)(payload.length-5);
				else
					payload  = CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(payload,0,4)});

				if (appendLe) payload = CustomModules.getUtility().append(new byte[][]{payload, new byte[]{leByte}});
			}

			payloadLength=payload.length;
		}


		// Packets longer than 60 bytes are sent in parts; follow-up parts use the 0xAF continuation command
		byte[] chunk=null;

		switch(commandSet) {
		case Native: {

			if(hasMore ) {
				if (offset == 0) {
					if (payloadLength <= 60) {
						chunk=CustomModules.getUtility().append(new byte[][]{null, Arrays.copyOfRange(payload, offset, payloadLength)});
						hasMore=false;
						offset = payloadLength;
					} else {
						chunk=CustomModules.getUtility().append(new byte[][]{null, Arrays.copyOfRange(payload, offset, offset + 60)});
						offset+=60;
					}
				} else {

					// A remainder of up to 59 bytes fits in one continuation part, which is
					// then the last one, so hasMore becomes false.
					if((payloadLength-offset)<=59) {
						hasMore=false;
						byte[] continuationCommand = new byte[] { (byte) 0xAF };
						chunk=CustomModules.getUtility().append(new byte[][]{continuationCommand, Arrays.copyOfRange(payload, offset, payloadLength)});
						offset = payloadLength;
					}
					else {
						byte[] continuationCommand = new byte[]{(byte) 0xAF};
						chunk=CustomModules.getUtility().append(new byte[][]{continuationCommand, Arrays.copyOfRange(payload, offset, offset + 60 - 1)});
						offset+=59;
					}
				}
			} else chunk=null;
			break;
		}
		case ISO: {

			// ISO wrapped payloads over 60 bytes are split manually. The first part is 59 payload
			// bytes with Lc forced to 0x36 (54) and a 00 Le. Each following part is 90 AF 00 00
			// 36, then 54 bytes, then 00.
			if(payloadLength > 60) {
				if(payload[0] == (byte)0x90) {
					if (offset == 0) {
						chunk = new byte[60];
						System.arraycopy(payload, 0, chunk, 0, 59);
						chunk[4] = (byte) 0x36;
						chunk[59] = 0x00;
						offset = 59;
					} else {
						if((payloadLength-offset) > 54) {

							chunk = new byte[60];
							byte[] continuationCommand = new byte[]{(byte) 0x90, (byte) 0xAF, 0x00, 0x00, 0x36};
							System.arraycopy(continuationCommand, 0, chunk, 0, 5);
							System.arraycopy(payload, offset, chunk, 5, 54);
							chunk[59] = 0x00;
							// Adding 60 and subtracting 6 advances the offset by exactly the 54
							// bytes just copied.
							offset = (offset + 60)-6;

						} else {
							chunk = new byte[(payloadLength-offset)+5];
							// Lc here is the remaining length minus one, because the last
							// remaining byte is the payload's own Le. That byte gets copied in as
							// the chunk's final byte.
							byte[] continuationCommand = new byte[]{(byte) 0x90, (byte) 0xAF, 0x00, 0x00, (byte)(payloadLength-offset-1)};
							System.arraycopy(continuationCommand, 0, chunk, 0, 5);
							System.arraycopy(payload, offset,chunk , 5, (payloadLength-offset));
							offset=payloadLength;
							hasMore=false;
						}
					}
				} else {
					// A long ISO payload without the 0x90 wrapper has no 90 AF continuation, so it
					// goes out whole, as its Lc says.
					chunk=Arrays.copyOf(payload, payloadLength);
					offset=payloadLength;
					hasMore=false;
				}
			} else {
				chunk=Arrays.copyOf(payload, payloadLength);
				offset=payloadLength;
				hasMore=false;
			}
			break;
		}
		default:
			break;
		}

		return chunk;
	}

	/**
	 * The instruction is read from the frame, not from the stored field. It is byte 0 in Native
	 * frames and byte 1 in ISO frames. If the command set matches neither, it returns 0.
	 */
	final byte getInstruction(){
		byte instruction = (byte)0x00;
		switch(commandSet){
		case Native:{
			instruction = frame[0];
			break;
		}
		case ISO:{
			instruction = frame[1];
			break;
		}
		default:
			break;
		}
		return instruction;
	}


	/**
	 * Marker values for the state field. A new command starts IDLE.
	 */
	static final class ChunkState {
		public static final int IDLE = 1;
		public static final int ACTIVE = 2;

		protected ChunkState() {
		}
	}

}
