/*
 * Smooths a stream of angle readings in degrees by averaging the most recent valCount of them,
 * held in a queue of FloatMutable. Before each reading is queued it is shifted by whole turns of
 * 360 toward the current average, so values on both sides of the ±180 seam do not cancel out. Zero
 * readings are ignored everywhere.
 */
package su.lanravex.krenometr.sensors;

import java.util.concurrent.LinkedBlockingQueue;

public class FloatValueDomen
 {
	private LinkedBlockingQueue<FloatMutable> values;
	private volatile float curVal;
	private int valCount;
	
	public FloatValueDomen() {
		init(3);
	}
	
	public FloatValueDomen(int valCount) {
		init(valCount);
	}

	public void setValCount(int valCount) {
		values = new LinkedBlockingQueue<FloatMutable>();
		curVal = 0;
		this.valCount = valCount;
	}
	
	private void init(int valCount) {
		this.values = new LinkedBlockingQueue<FloatMutable>();
		this.curVal = 0;
		this.valCount = valCount;
	}
	
	public void set(float value) {
		if( value == 0 ) {
			return;
		}
		values.clear();
		add( value );
	}
	
	public void clear() {
		values.clear();
	}
	
	public void add(float value) {
		float finalVal = 0;
		if( value == 0 ) {
			return;
		}
		float valRound = value;
		int i=700;
		// Example: curVal 170 and value -175 differ by 345, so one step adds 360 to give 185;
		// averaged with 170 that yields 177.5. When curVal is 0 its signum is 0, so an input
		// beyond ±180 never moves and all 700 steps are used up.
		while( (Math.abs(valRound-curVal) > 180) && i>0 ) {
			valRound += 360 * Math.signum(curVal);
			i--;
		}
		if( i > 0) {
			value = valRound;
		} else {
			// The counter ran out, so older readings are dropped and the unshifted value starts a
			// fresh average.
			values.clear();
		}
		
		values.add( new FloatMutable(value) );
		
		// Oldest readings leave first, so at most valCount remain.
		while( values.size() > valCount ) {
			values.remove();
		}

		Object[] array = values.toArray();
		for(int i2=0; i2<values.size(); i2++) {
			FloatMutable fm;
			try {
				fm = (FloatMutable) array[i2];
			} catch(Exception e) {
				break;
			}
			finalVal += fm.get();			
		}
		finalVal /= values.size();
		// An empty queue, possible when valCount is 0 or less, gives 0/0 = NaN, and the previous
		// average is then kept.
		curVal = ( Float.isNaN(finalVal) ? curVal : finalVal);
	}
	
	/**
	 * True when every queued reading equals the current average, and also when the queue is empty.
	 */
	public boolean isConst() {
		Object[] array = values.toArray();
		for(int i=0; i < values.size(); i++) {
			try {
				if( curVal != ((FloatMutable) array[i]).get() ) {
					return false;
				} 
			} catch(Exception e) {
				break;
			}
		} 
		return true;
	}
	
	public float get() {
		return curVal;
	}
	
	public int getValCount() {
		return valCount;
	}
}
