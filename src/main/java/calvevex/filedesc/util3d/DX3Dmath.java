/*
 * Decodes half-precision shorts to floats by hand.
 */
package calvevex.filedesc.util3d;

public final class DX3Dmath {
	private DX3Dmath() {
	}

	/** IEEE 754 half-precision values to floats. */
	public static float[] D3DXFloat16To32Array(short[] values) {
		float[] result = new float[values.length];
		for (int i = 0; i < values.length; i++) {
			int exponent = (values[i] >> 10) & 0x1F;
			int mantissa = values[i] & 0x3FF;
			float value;
			if (exponent == 0) {
				value = Math.scalb((float) mantissa, -24);
			} else if (exponent == 31) {
				value = mantissa == 0 ? Float.POSITIVE_INFINITY : Float.NaN;
			} else {
				// Normal values are (1024 + mantissa) * 2^(exponent - 25); 0x3C00 has exponent 15
				// and mantissa 0, giving 1024 * 2^-10 = 1.0.
				value = Math.scalb((float) (1024 + mantissa), exponent - 25);
			}
			result[i] = values[i] < 0 ? -value : value;
		}
		return result;
	}
}
