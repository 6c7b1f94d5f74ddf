package com.ralvelor.nfcliblite;

import android.nfc.Tag;

import com.ralvelor.nfclib.classic.IMFClassic;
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
 * Abstract class which implements {@link Inxpnfcliblitecallback} with empty methods, so that subclasses only
 * override the callbacks of the cards they handle.
 * Note:- A method is also added which is notified on new Tag detection.
 * 
 */
public abstract class Nxpnfcliblitecallback implements Inxpnfcliblitecallback {
	
	/**
	 * This method is called when a MiFare Ultralight card is detected. The instance of {@link IUltralight} is passed
	 * back in the parameter.
	 * @param ultraLightCard
	 */
	@Override
	public void onUltraLightCardDetected(IUltralight ultraLightCard){
	}
	
	/**
	 * This method is called when a MiFare Ultralight C card is detected. The instance of {@link IUltralightC} is passed
	 * back in the parameter.
	 * @param ultraLightC
	 */
	@Override
	public void onUltraLightCCardDetected(IUltralightC ultraLightC){
	}
	
	/**
	 * This method is called when a MiFare Ultralight EV1 card is detected. The instance of {@link IUltralightEV1} is passed
	 * back in the parameter.
	 * @param ultraLightevCard 
	 */
	@Override
	public void onUltraLightEV1CardDetected(IUltralightEV1 ultraLightevCard){
	}
	
	/**
	 * This method is called when a MiFare Classic card is detected. The instance of {@link IMFClassic} is passed
	 * back in the parameter.
	 * @param MfClSakCard
	 */
	@Override
	public void onClassicCardDetected(IMFClassic MfClSakCard){

	}

	/**
	 * This method is called when a DESFire card is detected. The instance of {@link IDESFireEV1} is passed
	 * back in the parameter.
	 * @param desfireCard
	 */
	@Override
	public void onDESFireCardDetected(IDESFireEV1 desfireCard){
	}
	

    
    /**
     * Empty default; override to handle NTAG 203x cards, otherwise the detection is ignored.
     */
    @Override
    public void onNTag203xCardDetected(INTag203x ntag203xCard) {
    	
    }

	/**
	 * Empty default; override to handle NTAG 210 cards.
	 */
	@Override
	public void onNTag210CardDetected(INTag210 ntag210Card) {
		
	}

	/**
	 * Empty default; one override covers NTAG 213, 215 and 216.
	 */
	@Override
	public void onNTag213215216CardDetected(INTag213215216 ntag213215216Card) {

	}

	/**
	 * Empty default; override to handle NTAG 213F and 216F cards.
	 */
	@Override
	public void onNTag213F216FCardDetected(INTag213F216F ntag213F216FCard) {
		
	}
	
	/**
	 * Empty default; NTAG I2C plus cards go to onNTagI2CplusCardDetected, not here.
	 */
	@Override
	public void onNTagI2CCardDetected(INTagI2C ntagI2CCard) {

	}
	
	/**
	 * Empty default; override to handle NTAG I2C plus cards.
	 */
	@Override
	public void onNTagI2CplusCardDetected(INTAGI2Cplus ntagI2CplusCard) {

	}
	
	/**
	 * Empty default; override to handle ICODE SLI cards.
	 */
	@Override
	public void onICodeSLIDetected(IICodeSLI iCodeSliCard){
		
	}
	
	/**
	 * Empty default; override to handle ICODE SLIS cards.
	 */
	@Override
	public void onICodeSLISDetected(IICodeSLIS slisCard) {
		
	}
	
	/**
	 * Empty default; override to handle ICODE SLIL cards.
	 */
	@Override
	public void onICodeSLILDetected(IICodeSLIL slilCard) {
		
	}
	
	/**
	 * Empty default; override to handle ICODE SLIX cards.
	 */
	@Override
	public void onICodeSLIXDetected(IICodeSLIX slixCard) {
		
	}
	
	/**
	 * Empty default; override to handle ICODE SLIXS cards.
	 */
	@Override
	public void onICodeSLIXSDetected(IICodeSLIXS slixsCard) {
		
	}
	
	/**
	 * Empty default; override to handle ICODE SLIXL cards.
	 */
	@Override
	public void onICodeSLIXLDetected(IICodeSLIXL slixlCard) {
		
	}

	/**
	 * This method is called when Plus card is detected. The instance of {@link IPlus} is passed
	 * back in the parameter.
	 * @param MfPlusCard
	 */
	@Override
	public void onPlusCardDetected(IPlus MfPlusCard) {

	}

	/**
	 * This method is called when Plus SL1 card is detected. The instance of {@link IPlusSL1} is passed
	 * back in the parameter.
	 * @param MfPlusCard
	 */
	@Override
	public void onPlusSL1CardDetected(IPlusSL1 MfPlusCard) {

	}

    
    /**
     * Empty default; override to handle ICODE SLIX2 cards.
     */
    @Override
    public void onICodeSLIX2Detected(IICodeSLIX2 iCodeSlix2Card){
    	
    }
	
	/**
	 * To be called if not supported Tag is detected
	 * @param tag
	 */
	@Override
	public void onCardNotSupported(Tag tag){
		
	}
	
	/**
	 * To be called on NewTagDetection.
	 */
	public void onNewTagDetected(Tag tag){
		
	}
}
