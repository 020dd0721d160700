/*
 * Keeps one process-wide search response in a single shared instance, so the search request can
 * hand a large body to the result screen.
 */
package com.brimevia.easytrack;

/**
 * Garde le texte de la dernière réponse de recherche : HttpRequestSearch le remplit avant
 * d'ouvrir ResultActivity, qui le relit (la réponse ne passe pas par l'Intent).
 */
public class DataResult {

    private static final DataResult INSTANCE = new DataResult();

    /**
     * Stays null until setData is first called, and each call replaces the previous response.
     */
    private String mData;

    public static DataResult getInstance() {
        return INSTANCE;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }
}
