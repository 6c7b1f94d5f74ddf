/*
 * Holds one process-wide instance that creates the Retrofit API proxy on the first getApi call and
 * returns that same proxy on every later call.
 */
package pt.telnotec.accesscontrolapp.utils;

import pt.telnotec.accesscontrolapp.network.TelnotecACApi;

public class MemoryData {
    private static final MemoryData ourInstance = new MemoryData();
    private TelnotecACApi acApi = null;

    public static final MemoryData getInstance() {
        return ourInstance;
    }

    public TelnotecACApi getApi() {
        if (acApi == null)
        {
            acApi = TelnotecACApi.retrofit.create(TelnotecACApi.class);
        }

        return acApi;
    }
}
