package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

/**
 * The server's answer to getServerTime: its clock in epoch milliseconds, as text.
 */
public class ServerTime extends Model {
    public String timestamp;
}
