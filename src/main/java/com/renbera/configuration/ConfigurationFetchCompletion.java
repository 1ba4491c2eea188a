package com.renbera.configuration;

/**
 * Told by ConfigurationManager how a configuration fetch went. configurationFetchPresentDialog
 * passes the id of the loading dialog the caller showed for the fetch, so it can take it down.
 */
public interface ConfigurationFetchCompletion {

    void configurationFetchSuccessful();

    /**
     * No cause is passed, so callers cannot tell one kind of failure from another.
     */
    void configurationFetchFailed();

    /**
     * Only the dialog's id is passed, so implementers must know which dialog it names.
     */
    void configurationFetchPresentDialog(int dialogId);
}
