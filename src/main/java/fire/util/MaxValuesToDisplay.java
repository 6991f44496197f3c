/*
 * Turns a display-limit string into an int capped at 2000, with 20 as the fallback.
 */
package fire.util;

//input string to integer  
public class MaxValuesToDisplay {
	
	public static int getMaxValuesToDisplay(String maxValuesToDisplay) {
	
		int num;  
	      try{   
	    	num=Integer.parseInt(maxValuesToDisplay);  
	      if(num > 2000) {
	    	  num = 2000;
	      }
	      else if(num < 2) {
	    	  // Values below 2 become 20, not 2: "1" gives 20, and "5000" gives 2000 above.
	    	  num = 20;
	      }
	      }
	      catch(Exception e){
	    	  // Null or non-numeric input also falls back to 20.
	    	  num  = 20;
	      }
	      return num;
		
	}

}
