/*
 * Adds no members to IICodeBase2; ICodeLCommon, ICodeSBase and IICodeSLIXL build on it.
 */
package com.ralvelor.nfclib.icode;

interface ICodeLBase extends IICodeBase2 {

}
