package com.pf.ymk.template;

/**
 * The template data a SKU list item carries with it; a new one is empty.
 */
public class TemplateInfo
{
}
