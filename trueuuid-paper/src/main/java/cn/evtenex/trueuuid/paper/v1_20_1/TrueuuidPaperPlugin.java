/*
 * Paper entry point that builds the shared plugin around the Paper adapter.
 */
package cn.evtenex.trueuuid.paper.v1_20_1;

import cn.evtenex.trueuuid.craftbukkit.v1_20_1.TrueuuidPlugin;

public final class TrueuuidPaperPlugin extends TrueuuidPlugin {
    public TrueuuidPaperPlugin() {
        super(new PaperPlatform());
    }
}
