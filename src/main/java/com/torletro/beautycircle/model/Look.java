package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

/**
 * A look as the social answers (Social's user homepage and find page) list it. Nothing reads a
 * look's fields, so it keeps none.
 */
public class Look extends Model {
}
