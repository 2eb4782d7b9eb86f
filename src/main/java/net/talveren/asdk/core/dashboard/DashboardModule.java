package net.talveren.asdk.core.dashboard;

import net.talveren.asdk.core.Injector;

/**
 * The dashboard's module; the dashboard binds nothing of its own.
 */
public class DashboardModule extends Injector.Module {
    @Override
    protected void configure() {
    }
}
