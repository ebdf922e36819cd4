package app.scan;

/**
 * Keeps Ax+By+C=0 normalized so that A is 1, or A is 0 and B is 1.
 */
public class LinearEquation implements Comparable<Object> {

	public final static LinearEquation ORIGIN = new LinearEquation(0,0,0);
	public float coefA;
	public float coefB;
	public float coefC;
	
	/**
	 * If A and B are both zero, nothing changes; otherwise (2,4,6) becomes (1,2,3) and (0,2,6)
	 * becomes (0,1,3).
	 */
	public void normalize() {
		if( coefA != 0 || coefB != 0 ) {
			if( coefA == 0 ) {
				coefC = coefC/coefB;
				coefB = 1;
			} else {
				coefB = coefB/coefA;
				coefC = coefC/coefA;
				coefA = 1;
			}
		}
	}
	
	/** Initialize with (A,B,C) coordinates for Ax+By+C=0
	 *  The coordinates get normalized so the first coordinate is either 1 or 0 **/
	public LinearEquation(float a, float b, float c) {
		coefA = a;
		coefB = b;
		coefC = c;
		normalize();
	}
	
	/** Copy constructor */
	public LinearEquation(LinearEquation l) {
		coefA = l.coefA;
		coefB = l.coefB;
		coefC = l.coefC;
		normalize();
	}
	
	/** Returns a line based on two points **/
	public static LinearEquation fromPoints(float x0, float y0, float x1, float y1) {
		double a=1;
		double b;
		double c;
		double ldx = x1-x0;
		double ldy = y1-y0;
		// Identical points fall into this branch and give the vertical line x = x0.
		if( Math.abs(ldx) == 0.0 ) {
			// vertical: x - x0 = 0
			c = -x0;
			b = 0;
		} else if( Math.abs(ldy) == 0.0) {
			// horizontal: y - y0 = 0
			c = -y0;
			b = 1;
			a = 0;
		} else {
			// y = Ax+C
			a = ldy/ldx;
			b = -1;
			c = y0-x0*a;
		}
		return new LinearEquation((float)a,(float)b,(float)c);
	}
	
	/** Returns a line based on two points **/
	public static LinearEquation fromPoints(float[] s) {
		return fromPoints(s[0],s[1],s[2],s[3]);
	}
	
	/** Returns the distance from another line m, based 
	 *  on the euclidean distance between the coefficients **/
	public float distanceTo(LinearEquation m) {
		return (float)Math.sqrt(Math.pow(coefA-m.coefA,2)+Math.pow(coefB-m.coefB,2)+Math.pow(coefC-m.coefC,2));
	}

	/** Compares this line to another, based on the distance of both to the origin */
	@Override
	public int compareTo(Object n) {
		// An argument that is not a LinearEquation throws ClassCastException.
		LinearEquation m = (LinearEquation)n;
		// ORIGIN is (0,0,0), so lines are ordered by the length of their normalized coefficient
		// vector.
		return (Float.valueOf(this.distanceTo(ORIGIN))).compareTo(Float.valueOf(m.distanceTo(ORIGIN)));
	}
}
