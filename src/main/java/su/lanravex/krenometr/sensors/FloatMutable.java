/*
 * Wraps a single float value that can be read and overwritten in place.
 */
package su.lanravex.krenometr.sensors;

public class FloatMutable {
	private float val;
	
	public FloatMutable(float val) {
		this.val = val;
	}
	
	public float get() {
		return val;
	}
	
	public void set(float val) {
		this.val = val;
	}

}
