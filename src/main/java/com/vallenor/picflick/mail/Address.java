/*
 * Immutable wrapper whose toString is the bare address, so it can be concatenated straight into
 * mail headers.
 */
package com.vallenor.picflick.mail;

/**
 * An e-mail address.
 */
public class Address {
    private final String address;

    public Address(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return address;
    }
}
