package app.scan;

import java.util.ArrayList;
import java.util.Collections;

// sort clusters from most central to least
public class LumaCluster implements Comparable<Object>
{
   public float index;
   public float luma;
   public float weight;
   public float centrality;
   
   // log that treats small values as zero
   public static float safeLog(float value)
   {
      // Counts below 4 map to 0, so an empty bin never yields negative infinity. For example,
      // safeLog(3) = 0 and safeLog(4) is about 1.386.
      if (value < 4) return 0;
      else return (float)Math.log(value);
   }
   
   public static float findLumaThreshold(
         long[] histogram,
         int allocId,
         int minLuma, int maxLuma)
   {
      // create clusters for the histogram
      ArrayList<LumaCluster> clusters
         = new ArrayList<LumaCluster>();
   
      ArrayList<Float> lumas
         = new ArrayList<Float>();
   
      // Float.MIN_VALUE is the smallest positive float, not a negative one.
      float lowDarkness = Float.MAX_VALUE, highDarkness = Float.MIN_VALUE;
   
      // copy histogram data into clusters
      for (int instance = minLuma; instance < maxLuma; instance++)
      {
         LumaCluster newRegion = new LumaCluster();
      
         newRegion.index = instance;
         newRegion.luma =  histogram[instance];
         newRegion.weight =  histogram[instance];
      
         lowDarkness = (newRegion.luma < lowDarkness)
               ? newRegion.luma : lowDarkness;
      
         highDarkness = (newRegion.luma > highDarkness)
               ? newRegion.luma : highDarkness;
      
         clusters.add(newRegion);
      }

      // A quarter of the highest bin count.
      final float scaledLuma = highDarkness / 4.0f;
   
      // merge neighbouring clusters until at most 8 are left
      while(clusters.size() > 8)
      {
         // find the pair of neighbours closest to each other
         // in (index, log luma) space
         int closestIndex = 0;
         float minDistance = Float.MAX_VALUE;
      
         for (int index = 0; index < clusters.size() - 1; index++)
         {
            LumaCluster a = clusters.get(index);
            LumaCluster b = clusters.get(index+1);
         
            float distance = (float)Math.sqrt(
                  (a.index - b.index) * (a.index - b.index)
                  + (safeLog(a.luma) - safeLog(b.luma)) * (safeLog(a.luma) - safeLog(b.luma)));
         
            if (distance < minDistance)
            {
               minDistance = distance;
               closestIndex = index;
            }
         }
      
         LumaCluster a, b;
      
         // merge cluster closestIndex+1 into cluster closestIndex
         a = clusters.get(closestIndex);
         b = clusters.remove(closestIndex + 1);
      
         float larger = Math.max(a.luma, b.luma);
      
         boolean scaled = larger > scaledLuma;
         a.weight += b.weight;
      
         // When the larger count exceeds a quarter of the peak, the merged cluster keeps the bin
         // with more counts. Otherwise it keeps the one with fewer. Weight is always summed.
         if (scaled ? a.luma != larger : a.luma == larger)
         {
            a.luma = b.luma;
            a.index = b.index;
         }
      }
   
      float sum = 0;
   
      // compute the centrality of each cluster from the
      // cumulative weight before it
      float accum = 0;
      for (LumaCluster p : clusters)
      {
         sum += p.weight;
         lumas.add(p.luma);
      }

      for (LumaCluster p : clusters)
      {
         // [0, 1]
         p.centrality = (2.0f * ((accum / sum) - 0.5f));
         p.centrality = Math.abs(p.centrality);
      
         accum += p.weight;
      }

      // Ascending order puts the most central cluster first.
      Collections.sort(clusters);
   
      Collections.sort(lumas);
   
      LumaCluster answer = null;
   
      // pick the darkest cluster that is darker than the fifth
      // luma and more central than the fourth cluster
      if (lumas.size() > 4 && clusters.size() > 3)
      {
         float darkestCertain = lumas.get(4);
         float off = clusters.get(3).centrality;
      
         for (LumaCluster c : clusters)
         {
            if (c.luma < darkestCertain
                  && c.centrality < off)
            {
               answer = c;
               darkestCertain = c.luma;
            }
         }
      }
      
      ColorSegmenter.log.log(allocId, (answer == null)
            ? "lumamode: answer is null"
            : String.format("lumamode: answer not null, acentrality = %f",
                  answer.centrality));
      
      // Falls back to the middle of the range. The division is integer, so (0 + 255) / 2 gives
      // 127.
      float attempt = (answer != null
            && answer.centrality < 0.72f)
            ? answer.index
                  : (minLuma + maxLuma) / 2;
      return attempt;
   }
   
   @Override
   public int compareTo(Object o)
   {
      LumaCluster other = (LumaCluster)o;
      return Float.compare(centrality, other.centrality);
   }
}
