package com.torletro.beautycircle;

/**
 * A Beauty Circle screen that shares to outside apps (ShareOutUtils takes one as its host).
 */
public class BaseFbActivity extends BaseArcMenuActivity {
}
