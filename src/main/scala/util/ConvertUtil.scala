package util

object ConvertUtil {
  
  /**
   * If value is at least 1, returns true, otherwise returns false
   * @param value Value to convert
   * @return Boolean
   */
  def getBooleanValue(value: Int): Boolean = 
    // Any value of 1 or more is true; zero and negatives are false, e.g. 2 gives true, -1 false.
    if(value >= 1) true else false

}
