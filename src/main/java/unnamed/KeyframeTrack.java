/*
 * Binds a keyframe sequence to a property code and a scaler, and evaluates the sequence at a given
 * time into a buffer the track reuses. The scaler maps world time to sequence time and supplies an
 * amplitude that multiplies every output component. setSequence must run before setProperty,
 * because the property check reads the sequence's component count; the private constructor keeps
 * that order and duplicate relies on it. The array returned is the track's own buffer, overwritten
 * by the next evaluation.
 */
package unnamed;

public final class KeyframeTrack extends Object3D {
   private KeyframeSequence sequence;
   Scaler scaler;
   int property;
   private float[] values;

   protected KeyframeTrack() {
   }

   private KeyframeTrack(KeyframeSequence sequence, int property) {
      this.setSequence(sequence);
      this.setProperty(property);
   }

   /**
    * Appends the sequence and the scaler after the superclass references, leaving out any that are
    * null; a null array only counts them. For example, a superclass count of 2 with both set
    * returns 4 and fills slots 2 and 3.
    */
   public final int getReferences(Object3D[] references) {
      int count = super.getReferences(references);
      int index;
      index = count;
      if (this.sequence != null) {
         ++count;
      }

      if (this.scaler != null) {
         ++count;
      }

      if (references != null) {
         if (references.length < count) {
            throw new IndexOutOfBoundsException("references.length < referenceCount");
         }

         if (this.sequence != null) {
            references[index++] = this.sequence;
         }

         if (this.scaler != null) {
            references[index] = this.scaler;
         }
      }

      return count;
   }

   protected final void setSequence(KeyframeSequence sequence) {
      if (sequence == null) {
         throw new NullPointerException("sequence is null");
      } else {
         this.sequence = sequence;
         // The buffer size follows the sequence, so evaluateAt can write componentCount values
         // into it.
         this.values = new float[this.sequence.componentCount];
      }
   }

   /**
    * Accepts codes 256 to 276 and checks the component count against each code: 1, 3, 2 or 4 for
    * 259, and 1 or 3 for 270. Codes not listed in the switch pass with any count.
    */
   protected final void setProperty(int property) {
      if (property < 256) {
         throw new IllegalArgumentException("property not valid, < ALPHA");
      } else if (property > 276) {
         throw new IllegalArgumentException("property not valid, > VISIBILITY");
      } else {
         int numComps = this.sequence.componentCount;
         switch(property) {
         case 256:
         case 260:
         case 264:
         case 265:
         case 267:
         case 269:
         case 271:
         case 273:
         case 274:
         case 276:
            if (numComps != 1) {
               throw new IllegalArgumentException("must have 1 component only for property " + property);
            }
            break;
         case 257:
         case 258:
         case 261:
         case 262:
         case 272:
         case 275:
            if (numComps != 3) {
               throw new IllegalArgumentException("must have 3 components only for property " + property);
            }
            break;
         case 259:
            if (numComps != 2 && numComps != 4) {
               throw new IllegalArgumentException("must have 2 or 4 components only for CROP");
            }
            break;
         case 270:
            if (numComps != 1 && numComps != 3) {
               throw new IllegalArgumentException("must have 1 or 3 components only for SCALE");
            }
         }

         this.property = property;
      }
   }

   protected final void setScaler(Scaler scaler) {
      this.scaler = scaler;
   }

   public final Object3D duplicate() {
      KeyframeTrack copy = new KeyframeTrack(this.sequence, this.property);
      super.copyInto(copy);
      copy.scaler = this.scaler;
      return copy;
   }

   /**
    * Returns null when there is no scaler. With repeat mode 193 the time wraps modulo the
    * duration, so sequence time 2500 with duration 1000 becomes 500; otherwise the time passes
    * unchanged.
    */
   public final float[] evaluateAt(int time) {
      if (this.scaler == null) {
         return null;
      } else {
         float sequenceTime = this.scaler.sequenceTimeAt(time);
         KeyframeSequence seq = this.sequence;
         float[] out = this.values;
         float t = sequenceTime;
         if (seq.duration <= 0) {
            throw new IllegalStateException("duration is not set");
         } else if (seq.duration < seq.keyframeTimes[seq.lastIndex]) {
            throw new IllegalStateException("duration < last keyframe");
         } else {
            if (seq.repeatMode == 193) {
               //want to repeat
               t %= (float)seq.duration;
            }

            switch(seq.interpolationType) {
               case 176:
                  seq.evaluate(t, out);
                  break;
               case 177:
                  seq.evaluate(t, out);
                  break;
               case 178:
                  seq.evaluate(t, out);
                  break;
               case 179:
                  seq.evaluate(t, out);
                  break;
               // Copies one keyframe's values without blending, using the index that
               // locateKeyframe leaves in segmentIndices[0].
               case 180:
                  KeyframeSequence.locateKeyframe(seq, t);
                  int segment = seq.segmentIndices[0];
                  System.arraycopy(seq.keyframeValues[segment], 0, out, 0, seq.componentCount);
            }

            Scaler sc = this.scaler;
            float amplitude = sc.scale;

            // Scales in place, so with amplitude 2 a stored 0.5 is returned as 1.
            for(int x = 0; x < this.values.length; x++) {
               this.values[x] *= amplitude;
            }

            return this.values;
         }
      }
   }
}
