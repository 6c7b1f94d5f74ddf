/*
 * Extends IMFClassic with two ways to call switchToSL3, by raw key bytes or by key number and
 * version, adds an originality check, and narrows getCardDetails to return MFClassic.CardDetails.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.http.auth.AuthenticationException;

public interface IPlusSL1 extends IMFClassic {
	void switchToSL3(byte[] key) throws IOException, GeneralSecurityException, SmartCardException;

	void switchToSL3(int keyNumber, byte keyVersion) throws IOException, GeneralSecurityException, AuthenticationException, SmartCardException;

	boolean doOriginalityCheck() throws SmartCardException;

	@Override
	MFClassic.CardDetails getCardDetails();
}
