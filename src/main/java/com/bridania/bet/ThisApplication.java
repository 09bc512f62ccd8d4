/*
 * Application subclass that adds nothing and inherits all behavior from MyApplication.
 */
package com.bridania.bet;

import com.bridania.master.MyApplication;

public class ThisApplication extends MyApplication {
}
