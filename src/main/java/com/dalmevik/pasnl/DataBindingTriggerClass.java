package com.dalmevik.pasnl;

/**
 * This class is only used to trigger data binding to create a BR class
 */

public class DataBindingTriggerClass {
}
