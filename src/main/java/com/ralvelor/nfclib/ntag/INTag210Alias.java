/*
 * Declares a package-private interface that extends INTag210 and adds no members.
 */
package com.ralvelor.nfclib.ntag;

interface INTag210Alias extends INTag210 {

}
