package net.talveren.asdk.core.wallet;

import net.talveren.asdk.core.Injector;

/**
 * The wallet's module; the wallet binds nothing of its own.
 */
public class WalletModule extends Injector.Module {
    @Override
    protected void configure() {
    }
}
