/*
 * Adds no members to IICode; ICodeCommands, ICodeLBase and IICodeSLIX2 build on it.
 */
package com.ralvelor.nfclib.icode;

interface IICodeBase2 extends IICode{

}
