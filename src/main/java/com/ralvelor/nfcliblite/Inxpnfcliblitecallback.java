package com.ralvelor.nfcliblite;

import android.nfc.Tag;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.icode.IICodeSLI;
import com.ralvelor.nfclib.icode.IICodeSLIL;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXL;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.ntag.INTAGI2Cplus;
import com.ralvelor.nfclib.ntag.INTag203x;
import com.ralvelor.nfclib.ntag.INTag210;
import com.ralvelor.nfclib.ntag.INTag213215216;
import com.ralvelor.nfclib.ntag.INTag213F216F;
import com.ralvelor.nfclib.ntag.INTagI2C;
import com.ralvelor.nfclib.plus.IPlusSL1;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.IUltralightC;
import com.ralvelor.nfclib.ultralight.IUltralightEV1;
import com.ralvelor.nfcliblite.cards.IDESFireEV1;
import com.ralvelor.nfcliblite.cards.IPlus;

/**
 * Interface which has method signature of different card interfaces. 
 */
public interface Inxpnfcliblitecallback {

	/**
	 * To be called if not supported Tag is detected
	 * @param tag
	 */
	public void onCardNotSupported(Tag tag);
	
	/**
	 * This method is called when a MiFare Ultralight card is detected. The instance of {@link IUltralight} is passed
	 * back in the parameter.
	 * @param ultraLightCard
	 */
	public void onUltraLightCardDetected(IUltralight ultraLightCard);
	
	/**
	 * This method is called when a MiFare Ultralight C card is detected. The instance of {@link IUltralightC} is passed
	 * back in the parameter.
	 * @param ultraLightC
	 */
	public void onUltraLightCCardDetected(IUltralightC ultraLightC);
	
	/**
	 * This method is called when a MiFare Ultralight EV1 card is detected. The instance of {@link IUltralightEV1} is passed
	 * back in the parameter.
	 * @param ultraLightEV1 
	 */
	public void onUltraLightEV1CardDetected(IUltralightEV1 ultraLightEV1);
	
	/**
	 * This method is called when a MiFare Classic card is detected. The instance of {@link IMFClassic} is passed
	 * back in the parameter.
	 * @param classicCard
	 */
	public void onClassicCardDetected(IMFClassic classicCard);

	/**
	 * This method is called when a MiFare Classic EV1 card is detected. The instance of {@link IMFClassicEV1} is passed
	 * back in the parameter.
	 * @param classicEV1Card
	 */
	public void onClassicEV1CardDetected(IMFClassicEV1 classicEV1Card);

	/**
	 * This method is called when a DESFire card is detected. The instance of {@link IDESFireEV1} is passed
	 * back in the parameter.
	 * @param desfireCard
	 */
	public void onDESFireCardDetected(IDESFireEV1 desfireCard);
	
	/**
	 * This method is called when Plus card is detected. The instance of {@link IPlus} is passed
	 * back in the parameter.
	 * @param MfPlusCard
	 */
	public void onPlusCardDetected(IPlus MfPlusCard);

	/**
	 * This method is called when Plus SL1 card is detected. The instance of {@link IPlusSL1} is passed
	 * back in the parameter.
	 * @param MfPlusCard
	 */
	public void onPlusSL1CardDetected(IPlusSL1 MfPlusCard);
    
    /**
     * Called when an NTAG 203x card is detected, with its INTag203x instance.
     */
    public void onNTag203xCardDetected(INTag203x ntag203xCard);

	/**
	 * Called when an NTAG 210 card is detected, with its INTag210 instance.
	 */
	public void onNTag210CardDetected(INTag210 ntag210Card);

	/**
	 * Called when an NTAG 213, 215 or 216 card is detected; the three share one INTag213215216
	 * interface.
	 */
	public void onNTag213215216CardDetected(INTag213215216 ntag213215216Card);
	
	/**
	 * Called when an NTAG 213F or 216F card is detected, with its INTag213F216F instance.
	 */
	public void onNTag213F216FCardDetected(INTag213F216F ntag213F216FCard);

	/**
	 * Called when an NTAG I2C card is detected, with its INTagI2C instance.
	 */
	public void onNTagI2CCardDetected(INTagI2C ntagI2CCard);

	/**
	 * Called when an NTAG I2C plus card is detected; it has its own INTAGI2Cplus type, separate
	 * from INTagI2C.
	 */
	public void onNTagI2CplusCardDetected(INTAGI2Cplus ntagI2CplusCard);

	/**
	 * Called when an ICODE SLIS card is detected, with its IICodeSLIS instance.
	 */
	public void onICodeSLISDetected(IICodeSLIS slisCard);

	/**
	 * Interface methods are implicitly public, so this matches the ones declared with the
	 * modifier.
	 */
	void onICodeSLILDetected(IICodeSLIL  iCodeSLILCard);

	/**
	 * Called when an ICODE SLIX card is detected, with its IICodeSLIX instance.
	 */
	void onICodeSLIXDetected(IICodeSLIX slixCard);

	/**
	 * Called when an ICODE SLIXS card is detected, with its IICodeSLIXS instance.
	 */
	void onICodeSLIXSDetected(IICodeSLIXS  iCodeSLIXSCard);

	/**
	 * Called when an ICODE SLIXL card is detected, with its IICodeSLIXL instance.
	 */
	void onICodeSLIXLDetected(IICodeSLIXL  iCodeSLIXLCard);

	/**
	 * Called when an ICODE SLI card is detected, with its IICodeSLI instance.
	 */
	void onICodeSLIDetected(IICodeSLI  iCodeSliCard);

	/**
	 * Called when an ICODE SLIX2 card is detected, with its IICodeSLIX2 instance.
	 */
	void onICodeSLIX2Detected(IICodeSLIX2 icodeSLIX2Card);

}
