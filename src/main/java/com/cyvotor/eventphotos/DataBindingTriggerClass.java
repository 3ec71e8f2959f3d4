/*
 * An empty class with no fields or methods; nothing in it runs.
 */
package com.cyvotor.eventphotos;

public class DataBindingTriggerClass {
}
