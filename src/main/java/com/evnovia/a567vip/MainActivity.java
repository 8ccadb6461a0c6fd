/*
 * Declares an activity that adds nothing to ShellRoutingActivity and inherits all its behavior.
 */
package com.evnovia.a567vip;

import com.jallarix.routing.ShellRoutingActivity;

public class MainActivity extends ShellRoutingActivity {}
