/*
 * Rebuilds one of three hidden text pieces. getMaskedPiece picks a hex string by part number.
 * unmaskPiece2 then reads it two hex digits at a time and subtracts from each byte value the code
 * of a character from the adjustments string. adjustmentChar chooses that character from the part
 * (offset 0, 10 or 20) and a per-byte counter. Any failure to get the piece or an adjustment makes
 * unmaskPiece2 return null instead of throwing.
 */
package com.evledor.tracker.bill;

import com.evledor.mobile.android.util.BaseCheckedException;
import com.evledor.mobile.android.util.Logger;

/**
 * Helper class for unmasking masked pieces.
 */
public class BillingHelper {
  
  /** Return masked piece 1, 2 or 3. */
  private static final String getMaskedPiece(int part) throws Exception {
    // A part outside 1 to 3 throws BaseCheckedException, which unmaskPiece2 catches and turns into
    // a null result.
    switch (part) {
      case 1: return new String("817a7c727d9c747f769a9ea39c9f9c7a6dac63767587787b7578827975896b7881827c7a77c87e7c75b37871adcf649c8793aea68c9b999c65d97985a88a688cac7f60deaf6b9d989ca7779069a0a48d606ea59b79997998aa8569cc699c65db76a4a4b76d7aa78679947e8b7b7f8264a8985e82a4a6677a66aaa47c9b8c6baa648c86");
      case 2: return new String("7584a6aba99579a8a16d89659a68666fa18f9e7d9e796690977068ca81a6aaab9c697da56baba0d6687a8db9a96484aa5d778a6661a0a09baaca89aa976c9f7e6bd7a5aaa57b6b82668e97698ad77d919ad59a7ba7c49f8e82bb64c66cb899b083bc9cd86b878664a564a8897cac7caf97786498648aaa867b91776da3a781a779ad76");
      case 3: return new String("98a27f828aa29aaa779d858b7f8080a68dcba281ae9aa0a5a09762888cde6c76adb082aa8e9e6a63658167a9838384ab8e797e6f6c766ab67ca7877c6b6ca6927e857bbdaf6987cda1a895998785a89b6a9889bc9f9690a9a7b5a1bca6d37ed0a2b47bc8868b819fa57ba69875af9a9b82b37b80a6a4a7b387d0a4a77da7738275a6");
      default: throw new BaseCheckedException("Unknown piece in getMaskedPiece");
    }
  }
  
  /**
   * Adjustment chars used in the unmask routine. Part1 start at 0, part2 at 10, part3 at 20, wraps
   * around after 99.
   */
  private static final String adjustments = "4130423143324433453446354736483749384a394b304c214d404e234f245025515e5226532a54285529565f572d582b593d5a7b5b7d5d7c3c2c3e2e3f2f";

  /**
   * Adds the part's offset to the index reduced modulo 100; for example, part 2 with index 105
   * reads adjustments.charAt(15), and any part other than 1, 2 or 3 throws.
   */
  private static final char adjustmentChar(int part, int index) throws BaseCheckedException {
    char ret;
    if (1 == part)
      ret = adjustments.charAt(index % 100);
    else if (2 == part) 
      ret = adjustments.charAt((index % 100) + 10);
    else if (3 == part)
      ret = adjustments.charAt((index % 100) + 20);
    else
      throw new BaseCheckedException("adjustment() -- Unexpected index");
    return ret;
  }
  
  
  /**
   * Unmasks a piece: each hex byte minus its adjustment char. Returns null on failure.
   */
  public static String unmaskPiece2(int part) {
    String ret = null;
    String stringPart;
    try {
      stringPart = getMaskedPiece(part);
    } 
    catch (Exception e) {
      Logger.logDebug("BillingHelper", "unmaskPiece() -- Unable to extract part: " + part + " ; ", e);
      return ret;
    }
    
    StringBuilder sb = new StringBuilder(200);
    int adjust = 0;
    // Each pair of hex digits becomes one output char, so the loop advances by two.
    for (int i = 0, length = stringPart.length(); i < length; i += 2) {
      StringBuilder hex = new StringBuilder();
      hex.append(stringPart.charAt(i));
      hex.append(stringPart.charAt(i + 1));
      
      // Worked arithmetic: the pair ff parses to 255, and an adjustment char of code 50 leaves
      // char code 205.
      int current = Integer.parseInt(hex.toString(), 16);
      char c = 0;
      try {
        // A failure here discards all output built so far and returns null.
        c = adjustmentChar(part, adjust);
      } 
      catch (Exception e) {
        return ret;
      }
      // The adjustment index counts bytes, not hex digits, so the Nth byte of a part always uses
      // the same adjustment char.
      ++adjust;
      int unmasked = current - (int) c;
      sb.append((char)unmasked);
    }
    ret = sb.toString();
    return ret;
  }
  
}
