package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;

/**
 * The PlusFactory class creates the PlusX, PlusS and PlusSE modules.
 */
public class PlusFactory {
	/**
	 * Created lazily on the first licensed call to getInstance.
	 */
	private static PlusFactory sharedInstance = null;

	/**
	 * Returns the shared instance of the plus factory.
	 * 
	 * @return Instance of plus factory.
	 */
	public static PlusFactory getInstance() {		
		// The licence is checked on every call, not only on first creation.
		if (LicenseManager.isLicenseValid() == false) {
			throw new RuntimeException("Invalid License");
		}
		
        if (sharedInstance == null) {
        	sharedInstance = new PlusFactory();         	
        }
        
		return sharedInstance;		
	}
    
	/**
	 * To get and instance of plusX contactless module
	 * 
	 * @param aModules Reference to CustomModules object
	 * @param aProtocolDetails Reference to Protocol
	 * @return Reference to plusX contactless module
	 */
	public IPlusX getPlusX(CustomModules aModules, ProtocolDetails aProtocolDetails) {
		IPlusX plusObject = null;
		// Returns null only when both arguments are null; if one of them is null, the module is
		// still built.
		if(aModules==null && aProtocolDetails==null){
			return null;
		}
		
		if (LicenseManager.isPlusAllowed()) {
			// Non-advanced licences get the PlusX wrapped in PlusXLiteWrapper instead of the full
			// object.
			if (LicenseManager.isAdvanced()) {
				plusObject = new PlusX(aModules, aProtocolDetails);
			} else {
				PlusX temp = null;
				temp = new PlusX(aModules, aProtocolDetails);
				plusObject = new PlusXLiteWrapper(temp);
			}
		} else {
			throw new RuntimeException("Plus module is not allowed with this license file.");
		}		
			
		return plusObject;
	}
	
	/**
	 * Get the reference to the contactless interface IPlusS
	 * 
	 * @param aModules Reference to CustomModules object
	 * @param aProtocolDetails Reference to Protocol
	 * @return Reference to IPlusS contactless module
	 */
	public IPlusS getPlusS(CustomModules aModules, ProtocolDetails aProtocolDetails) {
		IPlusS plusObject = null;
		if(aModules==null && aProtocolDetails==null){
			return null;
		}
			
		if (LicenseManager.isPlusAllowed()) {
			plusObject = new PlusS(aModules, aProtocolDetails);			
		} else {
			throw new RuntimeException("Plus module is not allowed with this license file.");
		}
		
		return plusObject;
	}
	/**
	 * To get and instance of plusSE contactless module
	 * 
	 * @param aModules Reference to CustomModules object
	 * @param aProtocolDetails Reference to Protocol
	 * @return Reference to IPlusSE contactless module
	 */
	public IPlusSE getPlusSE(CustomModules aModules, ProtocolDetails aProtocolDetails) {
		IPlusSE plusObject = null;
		if(aModules==null && aProtocolDetails==null){
			return null;
		}
			
		if (LicenseManager.isPlusAllowed()) {
			plusObject = new PlusSE(aModules, aProtocolDetails);			
		}else {
			throw new RuntimeException("Plus module is not allowed with this license file.");
		}
		return plusObject;
	}

	/**
	 * Initialize the plusX object and set the flag of keystore to true.
	 * @param samInterface SAMAV2 object.
	 * @param aPlusX PlusX contactless module object.
	 */
	public void initializeSAM(ISamAV2 samInterface,IPlusX aPlusX){
		PlusSamHelper.plusX = aPlusX;		
		PlusSamHelper.samAv2 = samInterface;
		PlusCardProtocol plusCardData = (PlusCardProtocol) aPlusX;
		plusCardData.mIsHardwareKeyStorePresent = true;
	}
}
