/*
 * Single-method callback that receives a boolean outcome flag.
 */
package iot;

public interface DevCmdCB {
    void cb(boolean success);
}
