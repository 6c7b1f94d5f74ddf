/*
 * Adds nothing to ICodeLBase; IICodeSLIXS extends it as its supertype.
 */
package com.ralvelor.nfclib.icode;

interface ICodeSBase extends ICodeLBase {}
