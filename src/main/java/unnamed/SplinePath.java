/*
 * Builds a path from fixed-point 3D points and evaluates a cubic Hermite curve along it by
 * distance. Callers add points in order, then call updateTangents once. evaluate and findSegment
 * depend on the segment lengths, reciprocals and scaled tangents those two steps fill in. Up to 20
 * slots each hold a target distance and cache the position and tangent evaluated there,
 * recomputing only after the target changes. The static scratch arrays are shared by every
 * instance.
 */
package unnamed;

public final class SplinePath {
   /**
    * Flat x, y, z triples, three ints per point, with room for 500 points after reset.
    */
   private int[] points;
   private int[] tangents;
   /**
    * Each point's unit tangent times the length of the segment starting there, used as the start
    * tangent in evaluate.
    */
   private int[] curve;
   /**
    * segLengths[i] is the length from point i to the next point, and segScales[i] is its
    * reciprocal, so one multiply turns an offset into a curve parameter.
    */
   private int[] segLengths;
   private int[] segScales;
   private int[] cumLengths;
   private byte[] kinds;
   private byte[] modes;
   private byte[] ids;
   private int totalLength;
   private int pointCount;
   /**
    * Per slot, results holds the segment index from the last evaluation, vectorsA the position and
    * vectorsB the tangent.
    */
   private int[] results = new int[20];
   private int[] targets = new int[20];
   private int[][] vectorsA = new int[20][3];
   private int[][] vectorsB = new int[20][3];
   private int[][] vectorsC = new int[20][3];
   /**
    * Bit 1 set means the slot's cache is stale.
    */
   private byte[] dirtyFlags = new byte[20];
   /**
    * Slots are handed out in order and never reused; a 21st allocSlot throws
    * ArrayIndexOutOfBoundsException.
    */
   private int slotCount;
   private static int[] tmpA = new int[3];
   private static int[] tmpB = new int[3];
   private static int[] tmpC = new int[3];
   private static int[] tmpD = new int[3];
   private static int[] tmpE = new int[3];
   private static int[] tmpF = new int[3];

   public SplinePath() {
      this.reset();
   }

   /**
    * Reallocates every per-point array, dropping earlier points; slot state is kept.
    */
   public final void reset() {
      this.points = new int[1500];
      this.tangents = new int[1500];
      this.curve = new int[1500];
      this.segLengths = new int[500];
      this.segScales = new int[500];
      this.cumLengths = new int[500];
      this.kinds = new byte[500];
      this.modes = new byte[500];
      this.ids = new byte[500];
      this.pointCount = 0;
   }

   /**
    * Each segment is measured when its end point arrives, so the last point's length stays 0
    * unless updateTangents closes the path. For example, points (0,0,0) then (3,0,4) give h of 5,
    * and cumLengths for the second point is 5.
    */
   public final void addPoint(int x, int y, int z, int kind, int mode, int id) {
      int[] points = this.points;
      int[] segLengths = this.segLengths;
      int[] segScales = this.segScales;
      int last;
      int base;
      int[] delta;
      int h;
      int index;
      if (this.pointCount == 0) {
         this.totalLength = 0;
      } else {
         last = this.pointCount - 1;
         base = last * 3;
         delta = tmpA;
         delta[0] = points[base] - x;
         delta[1] = points[base + 1] - y;
         delta[2] = points[base + 2] - z;
         h = FixedMath.sqrt(FixedMath.norm2(delta));
         segLengths[last] = h;
         segScales[last] = FixedMath.div(65536, h);
         this.totalLength += h;
      }

      index = this.pointCount;
      base = index * 3;
      points[base] = x;
      points[base + 1] = y;
      points[base + 2] = z;
      this.kinds[index] = (byte)kind;
      this.modes[index] = (byte)mode;
      this.ids[index] = (byte)id;
      this.cumLengths[index] = this.totalLength;
      ++this.pointCount;
   }

   /**
    * Each tangent is the normalised difference between the unit directions to the next and
    * previous neighbours. The loop starts at index 1 and wraps, ending after index 0. On an open
    * path the last point's forward direction and the first point's backward direction are zeroed.
    * Call this only once, because closing adds to totalLength.
    */
   public final void updateTangents(boolean closed) {
      int[] points = this.points;
      int[] tangents = this.tangents;
      int[] curve = this.curve;
      int[] vA = tmpA;
      int[] vB = tmpB;
      int[] vC = tmpC;
      int idx = 1;

      do {
         int next = (idx + 1) % this.pointCount;
         int prev = (idx - 1 + this.pointCount) % this.pointCount;
         int cur = idx * 3;
         int nextBase = next * 3;
         int prevBase = prev * 3;
         if (!closed && idx == this.pointCount - 1) {
            vA[0] = 0;
            vA[1] = 0;
            vA[2] = 0;
         } else {
            vA[0] = points[nextBase] - points[cur];
            vA[1] = points[nextBase + 1] - points[cur + 1];
            vA[2] = points[nextBase + 2] - points[cur + 2];
            FixedMath.normalize3(vA);
         }

         if (!closed && idx == 0) {
            vB[0] = 0;
            vB[1] = 0;
            vB[2] = 0;
         } else {
            vB[0] = points[prevBase] - points[cur];
            vB[1] = points[prevBase + 1] - points[cur + 1];
            vB[2] = points[prevBase + 2] - points[cur + 2];
            FixedMath.normalize3(vB);
         }

         vC[0] = vA[0] - vB[0];
         vC[1] = vA[1] - vB[1];
         vC[2] = vA[2] - vB[2];
         FixedMath.normalize3(vC);
         System.arraycopy(vC, 0, tangents, cur, 3);
         idx = (idx + 1) % this.pointCount;
      } while(idx != 1);

      int h;
      int base;
      // Measures the last-to-first segment, which addPoint never sees.
      if (closed) {
         int last;
         last = this.pointCount - 1;
         base = last * 3;
         vA[0] = points[0] - points[base];
         vA[1] = points[1] - points[base + 1];
         vA[2] = points[2] - points[base + 2];
         h = FixedMath.sqrt(FixedMath.norm2(vA));
         segLengths[last] = h;
         segScales[last] = FixedMath.div(65536, h);
         this.totalLength += h;
      }

      // On an open path the last length is 0, so that point's scaled tangent is zero.
      for(idx = 0; idx < this.pointCount; ++idx) {
         base = idx * 3;
         h = segLengths[idx];
         curve[base] = FixedMath.mul(tangents[base], h);
         curve[base + 1] = FixedMath.mul(tangents[base + 1], h);
         curve[base + 2] = FixedMath.mul(tangents[base + 2], h);
      }

   }

   public final int getTotalLength() {
      return this.totalLength;
   }

   public final int getPointCount() {
      return this.pointCount;
   }

   /**
    * Returns the distance of the first point with this id, or 0 when none matches, which equals
    * the first point's own distance.
    */
   public final int getCumulativeLength(int index) {
      return this.cumLengths[index];
   }

   public final int getLengthForId(int id) {
      for(int idx = 0; idx < this.pointCount; ++idx) {
         if (this.ids[idx] == id) {
            return this.cumLengths[idx];
         }
      }

      return 0;
   }

   public final int getKind(int index) {
      return this.kinds[index];
   }

   public final int getMode(int index) {
      return this.modes[index];
   }

   public final int getId(int index) {
      return this.ids[index];
   }

   /**
    * The new slot starts stale, so its first read evaluates it.
    */
   public final int allocSlot() {
      int slot = this.slotCount++;
      this.results[slot] = 0;
      this.targets[slot] = 0;
      this.vectorsA[slot][0] = 0;
      this.vectorsA[slot][1] = 0;
      this.vectorsA[slot][2] = 0;
      this.vectorsB[slot][0] = 0;
      this.vectorsB[slot][1] = 0;
      this.vectorsB[slot][2] = 0;
      this.vectorsC[slot][0] = 0;
      this.vectorsC[slot][1] = 0;
      this.vectorsC[slot][2] = 0;
      this.dirtyFlags[slot] = 1;
      return slot;
   }

   /**
    * Returns the segment index of the slot's target, evaluating first if the slot is stale.
    */
   public final int getResult(int index) {
      this.updateResult(index);
      return this.results[index];
   }

   /**
    * Only a changed wrapped target marks the slot stale, so setting the same target again does no
    * work.
    */
   public final void setTarget(int index, int position) {
      int wrapped = this.wrapPosition(position);
      if (this.targets[index] != wrapped) {
         this.targets[index] = wrapped;
         this.dirtyFlags[index] |= 1;
      }

   }

   /**
    * Wraps by one lap only: with a total of 1000, 1200 gives 200 and -300 gives 700, but 2500
    * gives 1500, and 1000 stays 1000.
    */
   public final int wrapPosition(int position) {
      if (position > this.totalLength) {
         position -= this.totalLength;
      }

      if (position < 0) {
         position += this.totalLength;
      }

      return position;
   }

   public final int getTarget(int index) {
      return this.targets[index];
   }

   public final int[] getVectorA(int index) {
      this.updateResult(index);
      return this.vectorsA[index];
   }

   public final int[] getVectorB(int index) {
      this.updateResult(index);
      return this.vectorsB[index];
   }

   /**
    * With a total of 1000, targets 100 and 900 give 800, which exceeds 500 and becomes -200.
    */
   public final int shortestDelta(int from, int to) {
      int startT = this.targets[from];
      int endT = this.targets[to];
      int delta = endT - startT;
      // Wrap the difference so it takes the shorter way around the loop
      if (delta > this.totalLength >> 1) {
         delta -= this.totalLength;
      } else if (delta < -this.totalLength >> 1) {
         delta += this.totalLength;
      }

      return delta;
   }

   public final void addTarget(int index, int delta) {
      this.setTarget(index, this.targets[index] + delta);
   }

   private void updateResult(int index) {
      if ((this.dirtyFlags[index] & 1) != 0) {
         this.results[index] = this.evaluate(this.targets[index], this.vectorsA[index], this.vectorsB[index], (int[])null);
         this.dirtyFlags[index] = (byte)(this.dirtyFlags[index] & -2);
      }

   }

   /**
    * Locates (px, pz) in the x-z plane between the points with ids index and index+1; the id wraps
    * to 0 past the last point's id. It moves one end of the range to the midpoint, away from
    * whichever end is nearer the point, until the range is 65 or less. out[1] receives the
    * distance along the path. out[0] receives the horizontal distance to the curve, made negative
    * when the cross product with the tangent is below zero.
    */
   public final void projectPoint(int[] out, int px, int pz, int index) {
      int next;
      next = index + 1;
      int wrapId;
      wrapId = this.ids[this.pointCount - 1] + 1;
      if (next >= wrapId) {
         next -= wrapId;
      }
      int startDist = this.getLengthForId(index);
      int endDist;
      // An end distance of 0 means the next id lies at the first point or is not found, so the end
      // of the lap is used.
      if ((endDist = this.getLengthForId(next)) == 0) {
         endDist = this.totalLength;
      }

      int[] ptA = tmpE;
      int[] ptB = tmpF;
      int mid;
      do {
         this.evaluate(startDist, ptA, (int[])null, (int[])null);
         this.evaluate(endDist, ptB, (int[])null, (int[])null);
         int c = FixedMath.squaredLength(ptA[0] - px, ptA[2] - pz);
         int c1 = FixedMath.squaredLength(ptB[0] - px, ptB[2] - pz);
         mid = endDist + startDist >> 1; //want to get middle toward the smaller dist
         if (c < c1) {
            endDist = mid;
         } else {
            startDist = mid;
         }
      } while (Math.abs(startDist - endDist) > 65);

      mid = endDist + startDist >> 1;
      out[1] = mid;
      this.evaluate(mid, ptA, ptB, (int[])null);
      int dx = ptA[0] - px;
      int dz = ptA[2] - pz;
      int cross;
      int d = FixedMath.length(dx, dz);
      if ((cross = FixedMath.mul(dx, ptB[2]) - FixedMath.mul(dz, ptB[0])) < 0) {
         d = -d;
      }

      out[0] = d;
   }

   /**
    * Sums segment lengths from point 0 until the sum reaches distance, wrapping past the last
    * point. With lengths 5, 5, 5, distance 7 gives 1 and distance 5 gives 0.
    */
   public final int findSegment(int distance) {
      int[] d = this.segLengths;
      int accumulated = 0;
      int seg = 0;

      while (accumulated + d[seg] < distance) {
         accumulated += d[seg];
         ++seg;
         if (seg == this.pointCount) {
            seg = 0;
         }
      }

      return seg;
   }

   /**
    * Returns the segment index, and fills position and tangent only when they are non-null.
    */
   public final int evaluate(int distance, int[] position, int[] tangent, int[] extra) {
      int seg;
      int next;
      int base;
      int nextBase;
      int offset;
      int frac;
      seg = this.findSegment(distance);
      if ((next = seg + 1) >= this.pointCount) {
         next = 0;
      }
      base = seg * 3;
      nextBase = next * 3;
      // frac is the offset into the segment times the reciprocal length, so offset 2 on a segment
      // of 5 gives 0.4 of the unit parameter.
      frac = FixedMath.mul(offset = distance - this.cumLengths[seg], this.segScales[seg]);
      int[] tangents = this.tangents;
      int[] endTan = tmpA;
      int[] startPos = tmpB;
      int[] endPos = tmpC;
      int[] startTan = tmpD;
      int segLen = this.segLengths[seg];
      // The end tangent uses this segment's length, whereas curve holds the next point's tangent
      // scaled by the following segment.
      endTan[0] = FixedMath.mul(tangents[nextBase], segLen);
      endTan[1] = FixedMath.mul(tangents[nextBase + 1], segLen);
      endTan[2] = FixedMath.mul(tangents[nextBase + 2], segLen);
      System.arraycopy(this.points, nextBase, endPos, 0, 3);
      System.arraycopy(this.points, base, startPos, 0, 3);
      System.arraycopy(this.curve, base, startTan, 0, 3);
      int[] out;
      if (position != null) {
         // Cubic Hermite interpolation of the position
         out = position;
         int t = frac;
         int sp0 = startPos[0];
         int sp1 = startPos[1];
         int sp2 = startPos[2];
         int ep0 = endPos[0];
         int ep1 = endPos[1];
         int ep2 = endPos[2];
         int st0 = startTan[0];
         int st1 = startTan[1];
         int st2 = startTan[2];
         int et0 = endTan[0];
         int et1 = endTan[1];
         int et2 = endTan[2];
         // Power-basis form p(t) = a0 t^3 + a1 t^2 + m0 t + p0, with a0 = 2p0 - 2p1 + m0 + m1 and
         // a1 = -3p0 + 3p1 - 2m0 - m1.
         int a0x = sp0 * 2 + ep0 * -2 + st0 + et0;
         int a0y = sp1 * 2 + ep1 * -2 + st1 + et1;
         int a0z = sp2 * 2 + ep2 * -2 + st2 + et2;
         int a1x = sp0 * -3 + ep0 * 3 + st0 * -2 - et0;
         int a1y = sp1 * -3 + ep1 * 3 + st1 * -2 - et1;
         int a1z = sp2 * -3 + ep2 * 3 + st2 * -2 - et2;
         int q0x = st0;
         int q0y = st1;
         int q0z = st2;
         int q1x = sp0;
         int q1y = sp1;
         int q1z = sp2;
         // The weighted sum is formed in long, then shifted right by 16 to return to coordinate
         // units.
         long t2 = FixedMath.mul(t, t);
         long t3 = FixedMath.mul(t, (int)t2);
         long t1 = (long)t;
         out[0] = (int)(t3 * (long)a0x + t2 * (long)a1x + t1 * (long)q0x >> 16) + q1x;
         out[1] = (int)(t3 * (long)a0y + t2 * (long)a1y + t1 * (long)q0y >> 16) + q1y;
         out[2] = (int)(t3 * (long)a0z + t2 * (long)a1z + t1 * (long)q0z >> 16) + q1z;
      }

      out = tangent;
      if (tangent != null) {
         // Derivative of the Hermite curve
         int t = frac;
         int sp0 = startPos[0];
         int sp1 = startPos[1];
         int sp2 = startPos[2];
         int ep0 = endPos[0];
         int ep1 = endPos[1];
         int ep2 = endPos[2];
         int st0 = startTan[0];
         int st1 = startTan[1];
         int st2 = startTan[2];
         int et0 = endTan[0];
         int et1 = endTan[1];
         int et2 = endTan[2];
         // Derivative 3a0 t^2 + 2a1 t + m0, expanded; the result is not normalised.
         int b0x = sp0 * 6 + ep0 * -6 + st0 * 3 + et0 * 3;
         int b0y = sp1 * 6 + ep1 * -6 + st1 * 3 + et1 * 3;
         int b0z = sp2 * 6 + ep2 * -6 + st2 * 3 + et2 * 3;
         int b1x = sp0 * -6 + ep0 * 6 + st0 * -4 + et0 * -2;
         int b1y = sp1 * -6 + ep1 * 6 + st1 * -4 + et1 * -2;
         int b1z = sp2 * -6 + ep2 * 6 + st2 * -4 + et2 * -2;
         int q1x = st0;
         int q1y = st1;
         int q1z = st2;
         long t2 = FixedMath.mul(t, t);
         long t1 = (long)t;
         out[0] = (int)(t2 * (long)b0x + t1 * (long)b1x >> 16) + q1x;
         out[1] = (int)(t2 * (long)b0y + t1 * (long)b1y >> 16) + q1y;
         out[2] = (int)(t2 * (long)b0z + t1 * (long)b1z >> 16) + q1z;
      }

      return seg;
   }
}
