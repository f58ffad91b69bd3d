package com.lanlebex.vanr.model;

/**
 * The server's reply envelope as Retrofit's Gson converter reads it.
 */
public class ServiceResponse {
    /**
     * Gson fills this by field name from {"response": {"flag": …}}; a missing envelope or flag
     * reads as "".
     */
    private Envelope response;

    public String getFlag() {
        return response == null || response.flag == null ? "" : response.flag;
    }

    static class Envelope {
        String flag;
    }
}
