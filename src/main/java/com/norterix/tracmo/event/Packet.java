/*
 * Holds a name and size; data stays null until assigned from outside.
 */
package com.norterix.tracmo.event;

public class Packet {

    public byte[] data;
    public String name;
    public int size;

    public Packet(String name, int size){
        this.name=name;
        this.size=size;
    }
}
