/*
 * Hands one mobilet name to the holder engine's host error handler on a separate thread, dropping
 * anything that call throws.
 */
package com.weltalin.mitr.j2me.core;

final class MobiletUnloader extends Thread {
        private ErrorHandler holder;
        private String mobiletName;
        public MobiletUnloader(ErrorHandler holder, String mobiletName) {
            this.holder = holder;
            this.mobiletName = mobiletName;
        }
        public final void run() {
            try {
                holder.engine.midletHost.handleError(mobiletName);
            } catch (Throwable t) {}
        }
    }
