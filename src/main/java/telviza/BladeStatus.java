package telviza;

class BladeStatus {
    /**
     * Slot index of the blade inside the MM910 chassis.
     */
    public int slot;	// blade slot in MM910
    public String Initialize;
}
