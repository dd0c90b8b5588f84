package de.privarel.sqlclient.model;

public class DbException extends Exception {

    public DbException(String message) {
        super(message);
    }

}
