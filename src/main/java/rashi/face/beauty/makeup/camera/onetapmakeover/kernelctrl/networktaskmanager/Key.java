/*
 * Status values for init request parameters; each constant's toString is overridden to give its
 * lowercase word.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager;

public interface Key {
    interface Init {
        interface Parameter {
            /**
             * For example UPDATE prints as "update", while name() still returns the uppercase
             * constant name.
             */
            enum Status {
                NEW {
                    @Override
                    public String toString() {
                        return "new";
                    }
                },
                UPDATE {
                    @Override
                    public String toString() {
                        return "update";
                    }
                },
                SAME {
                    @Override
                    public String toString() {
                        return "same";
                    }
                },
            }
        }
    }
}
