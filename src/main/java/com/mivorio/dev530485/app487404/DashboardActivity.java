package com.mivorio.dev530485.app487404;

/**
 * Base of the screens that lead to the others.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
