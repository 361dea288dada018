package org.fenbetec.core.data;

import org.fenbetec.core.tool.Angle;

/**
 * A rail path whose heading eases from the start direction to the end direction.
 * The heading along the path is a blend of a turn profile carrying the total heading change and a bump profile, zero at both ends, whose amplitude (the flex) is fitted so the path reaches the end position.
 * The path is integrated numerically once and stored as samples spaced evenly by arc length.
 */
final class EasedRailPath {

	final double length;
	final double step;
	final double[] x;
	final double[] z;
	final double[] heading;
	final double minRadius1;
	final double minRadius2;

	private static final double MAX_HEADING_CHANGE = Math.toRadians(135);
	private static final double MIN_ALONG = 0.5;
	private static final double STRAIGHT_EPSILON = 1e-9;
	private static final double SOLVE_TOLERANCE = 1e-4;
	private static final int MAX_SOLVE_ITERATIONS = 16;
	private static final int MAX_SOLVE_STEPS = 128;
	private static final double FLEX_LIMIT = Math.PI;
	private static final double TABLE_STEP = 0.25;
	private static final int MAX_TABLE_SAMPLES = 1024;
	private static final int MIN_TABLE_SAMPLES = 4;

	private EasedRailPath(double length, double step, double[] x, double[] z, double[] heading, double minRadius1, double minRadius2) {
		this.length = length;
		this.step = step;
		this.x = x;
		this.z = z;
		this.heading = heading;
		this.minRadius1 = minRadius1;
		this.minRadius2 = minRadius2;
	}

	/**
	 * Builds the path between two track nodes, expressing the end in the start tangent frame.
	 * Returns null when the end is too close or not far enough ahead, when the heading change is too large, or when no fitting path is found.
	 */
	static EasedRailPath build(Position start, Angle startAngle, Position end, Angle endAngle, boolean cosineEnds) {
		// The half block offset puts both ends on block centres; the deltas below use raw
		// coordinates because the offsets cancel.
		final double startX = start.getX() + 0.5;
		final double startZ = start.getZ() + 0.5;
		final double startCos = startAngle.cos;
		final double startSin = startAngle.sin;

		final double deltaX = end.getX() - start.getX();
		final double deltaZ = end.getZ() - start.getZ();
		// The travel heading on arrival is the opposite of the end node's angle, so the fit aims
		// for that reversed direction.
		final Angle reverseEndAngle = endAngle.getOpposite();
		final double deltaHeading = headingChange(startAngle, reverseEndAngle);
		// The end is rotated into the start tangent frame: along is the distance ahead of the
		// start heading, lateral is the sideways offset.
		final double endAlong = deltaX * startCos + deltaZ * startSin;
		final double endLateral = deltaZ * startCos - deltaX * startSin;
		final double endDistance = Math.hypot(endAlong, endLateral);
		if (endDistance < STRAIGHT_EPSILON || endAlong < MIN_ALONG || Math.abs(deltaHeading) > MAX_HEADING_CHANGE) {
			return null;
		}
		// No heading change and no sideways offset needs no fitting, so a straight line of samples
		// is used.
		if (Math.abs(deltaHeading) < STRAIGHT_EPSILON && Math.abs(endLateral) < STRAIGHT_EPSILON) {
			return straightPath(startX, startZ, end.getX() + 0.5, end.getZ() + 0.5, endDistance, startAngle.angleRadians);
		}

		final double[] solution = solve(cosineEnds, deltaHeading, endAlong, endLateral, endDistance);
		return solution == null ? null : integrate(cosineEnds, deltaHeading, solution[0], solution[1], startX, startZ, startCos, startSin, startAngle.angleRadians, end, reverseEndAngle);
	}

	/**
	 * Wraps into (-pi, pi], for example 170 to -170 degrees gives -340, which becomes +20.
	 */
	private static double headingChange(Angle startAngle, Angle endAngle) {
		double deltaHeading = endAngle.angleRadians - startAngle.angleRadians;
		while (deltaHeading > Math.PI) {
			deltaHeading -= 2 * Math.PI;
		}
		while (deltaHeading <= -Math.PI) {
			deltaHeading += 2 * Math.PI;
		}
		return deltaHeading;
	}

	/**
	 * Fits the path length and flex so the integrated end meets the target end, trying a second seed if the first one fails.
	 * The first seed flex is estimated from the lateral miss of an unflexed path; the second is based on the direction to the end.
	 */
	private static double[] solve(boolean cosineEnds, double deltaHeading, double endAlong, double endLateral, double endDistance) {
		// Arc length can never be shorter than the chord, so the fitted length is kept just above
		// the straight distance.
		final double totalMin = endDistance + 1e-6;
		final double totalMax = 2 * endDistance + 24;
		final double seedLength = 1.05 * endDistance + 0.1;
		// The first flex seed is the sideways miss of an unflexed path, divided by half the seed
		// length and clamped to plus or minus pi.
		final double seedFlex = clampFlex((endLateral - integrateEnd(cosineEnds, deltaHeading, seedLength, 0)[1]) / Math.max(seedLength / 2, 1e-6));
		final double[] fittedArc = solveFrom(cosineEnds, deltaHeading, endAlong, endLateral, totalMin, totalMax, seedLength, seedFlex);
		return fittedArc != null ? fittedArc : solveFrom(cosineEnds, deltaHeading, endAlong, endLateral, totalMin, totalMax, 1.25 * endDistance + 0.5, clampFlex(2 * Math.atan2(endLateral, endAlong)));
	}

	private static double clampFlex(double flex) {
		return Math.max(-FLEX_LIMIT, Math.min(FLEX_LIMIT, flex));
	}

	/**
	 * Newton iteration on length and flex using finite-difference derivatives; returns null if it does not converge.
	 */
	private static double[] solveFrom(boolean cosineEnds, double deltaHeading, double endAlong, double endLateral, double totalMin, double totalMax, double seedTotal, double seedFlex) {
		double total = seedTotal;
		double flex = seedFlex;
		for (int i = 0; i < MAX_SOLVE_ITERATIONS; i++) {
			final double[] end = integrateEnd(cosineEnds, deltaHeading, total, flex);
			final double errorX = end[0] - endAlong;
			final double errorZ = end[1] - endLateral;
			if (Math.abs(errorX) + Math.abs(errorZ) < SOLVE_TOLERANCE) {
				return new double[] {total, flex};
			}
			// The length probe grows with the path, at least 1e-3, so the difference stays above
			// rounding noise on long paths.
			final double delta = Math.max(1e-3, total * 1e-5);
			final double[] endTotalDelta = integrateEnd(cosineEnds, deltaHeading, total + delta, flex);
			final double[] endFlexDelta = integrateEnd(cosineEnds, deltaHeading, total, flex + 1e-4);
			final double derivativeTotalX = (endTotalDelta[0] - end[0]) / delta;
			final double derivativeTotalZ = (endTotalDelta[1] - end[1]) / delta;
			final double derivativeFlexX = (endFlexDelta[0] - end[0]) / 1e-4;
			final double derivativeFlexZ = (endFlexDelta[1] - end[1]) / 1e-4;
			final double determinant = derivativeTotalX * derivativeFlexZ - derivativeFlexX * derivativeTotalZ;
			// A near-singular Jacobian means length and flex cannot be told apart here, so this
			// seed is abandoned.
			if (!Double.isFinite(determinant) || Math.abs(determinant) < 1e-12) {
				return null;
			}
			// This is Cramer's rule for the 2x2 Newton step; both updates are clamped, so a seed
			// that wanders stays within bounds.
			total = Math.max(totalMin, Math.min(totalMax, total + (errorZ * derivativeFlexX - errorX * derivativeFlexZ) / determinant));
			flex = clampFlex(flex + (errorX * derivativeTotalZ - errorZ * derivativeTotalX) / determinant);
		}
		return null;
	}

	/**
	 * Integrates just the end position, in the start tangent frame, for the fitting loop.
	 */
	private static double[] integrateEnd(boolean cosineEnds, double deltaHeading, double total, double flex) {
		// Midpoint rule with a fixed 128 steps, so the end moves continuously with the length and
		// the Newton steps in solveFrom can converge.
		final double stepSize = total / MAX_SOLVE_STEPS;
		double endX = 0;
		double endZ = 0;
		for (int i = 0; i < MAX_SOLVE_STEPS; i++) {
			final double cumulative = (i + 0.5) / MAX_SOLVE_STEPS;
			final double headingChange = deltaHeading * profileA(cumulative, cosineEnds) + flex * profileB(cumulative, cosineEnds);
			endX += stepSize * Math.cos(headingChange);
			endZ += stepSize * Math.sin(headingChange);
		}
		return new double[] {endX, endZ};
	}

	/**
	 * Builds the sample table from the fitted length and flex, blends the remaining end error in with a smoothstep weight and records the smallest radius in each half of the path.
	 */
	private static EasedRailPath integrate(boolean cosineEnds, double deltaHeading, double total, double flex, double startX, double startZ, double startCos, double startSin, double startHeadingAngle, Position end, Angle reverseEndAngle) {
		// Samples are about 0.25 apart within 4 to 1024, for example a length of 10 gives 40 steps
		// and 41 entries.
		final int steps = (int) Math.max(MIN_TABLE_SAMPLES, Math.min(MAX_TABLE_SAMPLES, Math.ceil(total / TABLE_STEP)));
		final double stepSize = total / steps;
		final double[] xs = new double[steps + 1];
		final double[] zs = new double[steps + 1];
		final double[] headingAngle = new double[steps + 1];
		xs[0] = startX;
		zs[0] = startZ;
		headingAngle[0] = startHeadingAngle;

		double integratedX = 0;
		double integratedZ = 0;
		double firstHalfCurvature = 0;
		double secondHalfCurvature = 0;
		for (int i = 1; i <= steps; i++) {
			final double midCumulative = (i - 0.5) / steps;
			final double midHeading = deltaHeading * profileA(midCumulative, cosineEnds) + flex * profileB(midCumulative, cosineEnds);
			integratedX += stepSize * Math.cos(midHeading);
			integratedZ += stepSize * Math.sin(midHeading);
			// The profiles take v = s / length, so the heading rate per unit length is the profile
			// slope divided by the length.
			final double curvature = (deltaHeading * slopeA(midCumulative, cosineEnds) + flex * slopeB(midCumulative, cosineEnds)) / total;
			// Integer division, so with an odd step count the middle sample is counted in the
			// second half.
			if (i <= steps / 2) {
				firstHalfCurvature = Math.max(firstHalfCurvature, Math.abs(curvature));
			} else {
				secondHalfCurvature = Math.max(secondHalfCurvature, Math.abs(curvature));
			}
			final double cumulative = (double) i / steps;
			final double totalHeadingChange = deltaHeading * profileA(cumulative, cosineEnds) + flex * profileB(cumulative, cosineEnds);
			xs[i] = startX + integratedX * startCos - integratedZ * startSin;
			zs[i] = startZ + integratedX * startSin + integratedZ * startCos;
			headingAngle[i] = startHeadingAngle + totalHeadingChange;
		}

		// Solver tolerance and the finer table leave a small end miss. Smoothstep is 0 with zero
		// slope at the start and 1 with zero slope at the end, so the start stays fixed, the end
		// lands exactly and neither end tangent is tilted.
		final double endErrorX = end.getX() + 0.5 - xs[steps];
		final double endErrorZ = end.getZ() + 0.5 - zs[steps];
		for (int i = 1; i <= steps; i++) {
			final double cumulative = (double) i / steps;
			final double weight = cumulative * cumulative * (3 - 2 * cumulative);
			xs[i] += endErrorX * weight;
			zs[i] += endErrorZ * weight;
		}
		// The integrated heading here points the same way but may differ by a multiple of 2 pi, so
		// the end angle's own value is stored instead.
		headingAngle[steps] = reverseEndAngle.angleRadians;

		// A radius of 0 marks a straight half, not a zero radius curve.
		final double firstRadius = firstHalfCurvature > STRAIGHT_EPSILON ? 1 / firstHalfCurvature : 0;
		final double secondRadius = secondHalfCurvature > STRAIGHT_EPSILON ? 1 / secondHalfCurvature : 0;
		return new EasedRailPath(total, stepSize, xs, zs, headingAngle, firstRadius, secondRadius);
	}

	private static EasedRailPath straightPath(double startX, double startZ, double endX, double endZ, double length, double heading) {
		final int steps = (int) Math.max(MIN_TABLE_SAMPLES, Math.min(MAX_TABLE_SAMPLES, Math.ceil(length / TABLE_STEP)));
		final double step = length / steps;
		final double[] xs = new double[steps + 1];
		final double[] zs = new double[steps + 1];
		final double[] headingAngle = new double[steps + 1];
		for (int i = 0; i <= steps; i++) {
			final double s = (double) i / steps;
			xs[i] = startX + (endX - startX) * s;
			zs[i] = startZ + (endZ - startZ) * s;
			headingAngle[i] = heading;
		}
		return new EasedRailPath(length, step, xs, zs, headingAngle, 0, 0);
	}

	/**
	 * The turn profile, rising from 0 to 1 along the path; {@link #profileB} is a bump that is 0 at both ends, and the slope methods are their derivatives.
	 * Cosine mode uses cosine curves, otherwise piecewise quadratics are used.
	 */
	private static double profileA(double v, boolean cosine) {
		if (cosine) {
			return (1 - Math.cos(Math.PI * v)) / 2;
		}
		// Pieces meet continuously: 1/6 at v = 0.25 and 5/6 at v = 0.75.
		if (v <= 0.25) {
			return 8 * v * v / 3.0;
		}
		if (v <= 0.75) {
			return 4 * v / 3.0 - 1 / 6.0;
		}
		return 1 - 8 * (1 - v) * (1 - v) / 3.0;
	}

	private static double slopeA(double v, boolean cosine) {
		if (cosine) {
			return Math.PI * Math.sin(Math.PI * v) / 2;
		}
		if (v <= 0.25) {
			return 16 * v / 3.0;
		}
		if (v <= 0.75) {
			return 4 / 3.0;
		}
		return 16 * (1 - v) / 3.0;
	}

	private static double profileB(double v, boolean cosine) {
		if (cosine) {
			return (1 - Math.cos(2 * Math.PI * v)) / 2;
		}
		// Peaks at 1 at v = 0.5 and is 0 at both ends, so flex reshapes the middle without
		// changing the end headings.
		if (v <= 0.25) {
			return 8 * v * v;
		}
		if (v <= 0.75) {
			return 0.5 + 4 * (v - 0.25) - 8 * (v - 0.25) * (v - 0.25);
		}
		return 8 * (1 - v) * (1 - v);
	}

	private static double slopeB(double v, boolean cosine) {
		if (cosine) {
			return Math.PI * Math.sin(2 * Math.PI * v);
		}
		if (v <= 0.25) {
			return 16 * v;
		}
		if (v <= 0.75) {
			return 4 - 16 * (v - 0.25);
		}
		return -16 * (1 - v);
	}
}
