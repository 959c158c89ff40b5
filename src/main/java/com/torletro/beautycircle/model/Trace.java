/*
 * An empty Model subclass that adds no fields or behavior.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class Trace extends Model {
}
