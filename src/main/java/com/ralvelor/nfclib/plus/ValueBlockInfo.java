package com.ralvelor.nfclib.plus;

/**
 * Value block information object.
 * 
 */
public class ValueBlockInfo {
	/**
	 * value to be read. 
	 */
	private int m_nDataValue;
	
	/**
	 * Destination block no after read is done.
	 */
	private int m_nDestBlockNo;
	
	/**
	 * Creates an empty instance of ValueBlockInfo.
	 */
    public ValueBlockInfo () {
    }
    
    /**
     * Creates an instance of ValueBlockInfo with destination
     * block no and value
     * 
     * @param nDataValue The value to be read.
     * @param nDestBlockNo Destination block no, after read.
     */
    public ValueBlockInfo (int nDataValue, int nDestBlockNo) {
    	// Both values are stored as given; no range checks are made.
    	m_nDataValue = nDataValue;
    	m_nDestBlockNo = nDestBlockNo;
    }

    /**
     * Gives the Destination block no.
     */
	public int getDestBlockNo() {
		return m_nDestBlockNo;
	}
	
	/**
	 * Gives the Data value.
	 */
	public int getDataValue() {
		return m_nDataValue;
	}
}
