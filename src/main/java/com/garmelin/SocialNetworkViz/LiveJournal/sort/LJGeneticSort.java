/*
 * Searches for a friend order with a simple genetic algorithm, starting from a population of 300
 * copies of the seed. Each generation the population is mutated, sorted by
 * averageExtraFriendDistance (lower is better), cut to its five best members and refilled with
 * copies of them. The search stops once the average score has held steady across nine recorded
 * generations, and returns the best-ranked solution. The class is a lazily created singleton, and
 * its constructor makes the bin/data/sorts folder used by the inherited save and load methods.
 */
package com.garmelin.SocialNetworkViz.LiveJournal.sort;

import com.garmelin.SocialNetworkViz.LiveJournal.LJUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

public class LJGeneticSort extends LJFriendSort {
  private static LJGeneticSort instance = null;
  
  private LJGeneticSort() {
    String folderName = "sorts";
    File folder = new File("bin" + File.separator + "data" + File.separator + folderName);
    if (!folder.exists()) 
      folder.mkdir();
  }
  
  public static LJGeneticSort getInstance() {
    if (instance == null)
      instance = new LJGeneticSort();
    
    return instance;
  }

  public ArrayList sortUserListOptimally(ArrayList seed) {
    // Lists of up to two come back unchanged. This also guarantees that mutate always leaves at
    // least one element after removing genes.
    if (seed.size() <= 2)
      return seed;
    
    ArrayList population = new ArrayList();
    
    int populationSize = 300;
    for (int i=0; i<populationSize; i++) {
      ArrayList solution = new ArrayList();
      solution.addAll(seed);
      population.add(solution);
    }
    
    int generation = 0;
    
    // Ring buffer of the last nine generation averages. It is seeded with distinct values so the
    // stop test cannot pass before real averages are recorded.
    float[] previousGenerations = {100.8f, 100.7f, 100.6f, 100.5f, 100.4f, 100.3f, 100.2f, 100.1f, 100.0f};
    while (!areEquivalent(previousGenerations)) {
      // The average is recorded before this generation's mutation.
      previousGenerations[generation%previousGenerations.length] = averageFitness(population);
      System.out.println("generation " + generation + ", averageFitness=" + previousGenerations[generation%previousGenerations.length]);
      
      mutate(population);
      Collections.sort(population, new Comparator() {
        public int compare(Object arg0, Object arg1) {
          // Lower distance sorts first.
          return Float.compare(averageExtraFriendDistance((ArrayList)arg0), averageExtraFriendDistance((ArrayList)arg1));
        }
      });
      
      //select the fittest for reproduction, say ...
      int toBeCloned = 5;
      
      //and now kill most of the weak ...
      int toCull = 3*populationSize/4;
      
      //so we'll clone toBeCloned instances of each of our best (toBeCloned best) members
      ArrayList best = findBest(toBeCloned, population);
      
      //now cull the weakest members so we have room for the fittests' offspring
      int cullSize = Math.max(populationSize - toBeCloned, toCull);
      // cullSize is max(295, 225) = 295, so only the top 5 survive and repopulate adds 59 copies
      // of each of them, restoring 300.
      cull(population, cullSize);
      //and repopulate with the fittest one's children
      repopulate(population, best, cullSize);
      
      generation++;
    }
    
    // Index 0 is the best of the last sorted generation, because culling and repopulation only
    // change entries after the top five.
    return (ArrayList) population.get(0);
  }
  
  /**
   * True when every value matches the first after scaling by 1000 and truncating toward zero. For
   * example, 12.3456 and 12.3451 both give 12345.
   */
  private boolean areEquivalent(float[] f) {
    boolean result = true;
    for (int i=0; i<f.length; i++) {
      result = result && (int)(1000*f[i]) == (int)(1000*f[0]);
    }
    
    return result;
  }
  
  /**
   * Concatenates each solution's score followed by ", ".
   */
  private String solutionFitnesses(ArrayList population) {
    String result = "";
    Iterator i = population.iterator();
    while (i.hasNext()) {
      result = result + averageExtraFriendDistance((ArrayList)i.next()) + ", ";
    }
    
    return result;
  }
  
  private float averageFitness(ArrayList population) {
    Iterator i = population.iterator();
    float fitnessSum = 0;
    while (i.hasNext()) {
      fitnessSum += averageExtraFriendDistance((ArrayList)i.next());
    }
    
    return fitnessSum / population.size();
  }
  
  /**
   * Treats the order as a ring, so gaps over half the size wrap around. For each user, squares the
   * ring distance to every friend present, divides by count(count+1)/2, and averages over users.
   * Example: size 10, a user at 0 with friends at 3 and 8 gives distances 3 and 2, so 9+4 = 13,
   * divided by 3 is about 4.33. Users with no friends in the list add 0.
   */
  public float averageExtraFriendDistance(ArrayList solution) {
    float result = 0f;
    Iterator i = solution.iterator();
    int iIndex = 0;
    int solutionSize = solution.size();
    while (i.hasNext()) {
      Iterator j = ((LJUser)i.next()).friends.iterator();
      int count = 0;
      int distances = 0;
      while (j.hasNext()) {
        int index = solution.indexOf(j.next());
        if (index != -1) {
          count++;
          int currentDistance = Math.abs(iIndex - index);
          currentDistance = (currentDistance > solutionSize/2) ? solutionSize - currentDistance : currentDistance;
          distances += currentDistance*currentDistance;
        }
      }
      
      int denominator = count*(count+1)/2;
      result += (float) distances / (denominator == 0 ? 1 : denominator);
      
      iIndex++;
    }
    
    return result / solution.size();
  }
  
  /**
   * Randomly mutates some solutions of the population
   */
  private void mutate(ArrayList population) {
    Iterator i = population.iterator();
    Random rng = new Random();
    while (i.hasNext()) {
      ArrayList solution = (ArrayList)i.next();
      //with 1-of-n probability, do some mutating
      if (rng.nextInt(9) == 0) {
        //some 2/3 of the time, just pick two genes to tweak ...
        int amount = (rng.nextInt(3) != 0) ? 2 : Math.max(2, rng.nextInt(solution.size()));
        
        // amount is at most size-1, because nextInt(size) stays below size and size exceeds two.
        // So solution keeps at least one element, and nextInt(solution.size()) below stays valid.
        ArrayList selected = new ArrayList();
        for (int j=0; j<amount; j++)
          selected.add(solution.remove(rng.nextInt(solution.size())));
        
        int action = rng.nextInt(3);
        switch (action) {
          case 0: {
            //reverse the order
            Collections.reverse(selected);
          } break;
          
          case 1: {
            //shuffle the order
            Collections.shuffle(selected);
          } break;
          
          case 2: {
            //rotate n times
            Collections.rotate(selected, rng.nextInt(selected.size()));
          } break;
        }
        
        // Either scatters the selected genes at independent random indexes or reinserts them as
        // one contiguous block. Both draw indexes below the current size, so nothing is ever
        // appended at the very end.
        if (rng.nextBoolean()) {
          //randomly permute
          Iterator iter = selected.iterator();
          while (iter.hasNext())
            solution.add(rng.nextInt(solution.size()), iter.next());
        } else {
          //put the selection somewhere reasonable
          int insertionIndex = rng.nextInt(solution.size());
          Iterator iter = selected.iterator();
          while (iter.hasNext()) {
            solution.add(insertionIndex, iter.next());
            insertionIndex++;
          }
        }
      }
    }
  }
  
  /**
   * returns the n most fit members of the population
   * assumes ArrayList "population" is already sorted by fitness
   */
  private ArrayList findBest(int n, ArrayList population) {
    // Returns the same list objects, not copies; repopulate makes the copies.
    ArrayList best = new ArrayList();
    for (int i=0; i<n; i++)
      best.add(population.get(i));
    
    return best;
  }
  
  private void cull(ArrayList population, int n) {
    // Removes the last n entries, which are the weakest after the ascending sort, by deleting at a
    // fixed index n times.
    int removeIndex = population.size()-n;
    for (int i=0; i<n; i++)
      population.remove(removeIndex);
  }
  
  private void repopulate(ArrayList population, ArrayList fittest, int n) {
    int i = 0;
    // Adds whole rounds of copies of every fittest list, so the number added is n rounded up to a
    // multiple of fittest.size().
    while (i < n) {
      Iterator iterator = fittest.iterator();
      while (iterator.hasNext()) {
        ArrayList newSolution = new ArrayList();
        newSolution.addAll((ArrayList)iterator.next());
        population.add(newSolution);
        i++;
      }
    }
  }
}
