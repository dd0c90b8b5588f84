package de.privarel.sqlclient.model;

import java.io.Serializable;

/**
 * Interface to mark configurations which can be persisted into the storage
 */
public interface Configuration extends Serializable {
}
