/*
 * Command-line tool that computes a first-quadrant cosine table in fixed point and passes it,
 * together with a constant square-root table, to ExportTxtArray.binarize. exec reads the angle and
 * value fixed-point bases, recomputes their multipliers, then fills the table through
 * degree_2_angleFP, angleFP_2_rad and I2F, which all read these instance fields.
 */
package com.calvinia.tools.util;


class BuildMathTable 
{
  
  //255 ^ 2 = 64K
  int [] SQRTtable = {
   0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89,
   90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109, 110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122,
   123, 124, 125, 126, 128, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144,
   144, 145, 146, 147, 148, 149, 150, 150, 151, 152, 153, 154, 155, 155, 156, 157, 158, 159, 160, 160, 161, 162, 163, 163, 
   164, 165, 166, 167, 167, 168, 169, 170, 170, 171, 172, 173, 173, 174, 175, 176, 176, 177, 178, 178, 179, 180, 
   181, 181, 182, 183, 183, 184, 185, 185, 186, 187, 187, 188, 189, 189, 190, 191, 192, 192, 193, 193, 194, 195, 
   195, 196, 197, 197, 198, 199, 199, 200, 201, 201, 202, 203, 203, 204, 204, 205, 206, 206, 207, 208, 208, 209, 
   209, 210, 211, 211, 212, 212, 213, 214, 214, 215, 215, 216, 217, 217, 218, 218, 219, 219, 220, 221, 221, 222, 
   222, 223, 224, 224, 225, 225, 226, 226, 227, 227, 228, 229, 229, 230, 230, 231, 231, 232, 232, 233, 234, 234, 
   235, 235, 236, 236, 237, 237, 238, 238, 239, 240, 240, 241, 241, 242, 242, 243, 243, 244, 244, 245, 245, 246, 
   246, 247, 247, 248, 248, 249, 249, 250, 250, 251, 251, 252, 252, 253, 253, 254, 254, 255
  };

  static void Dbg(String msg)
  {
    System.out.println(msg);
  }

  static void ERR(String msg)
  {
    System.err.println("ERR::"+ msg);
  }
  

  final double PI=Math.PI;

  /**
   * The multiplier is 2^base and does not follow the base by itself: exec recomputes it whenever
   * -a sets a new base.
   */
  int anglefixedPointBase = 8;
  int anglefixedPointMul = (1<<anglefixedPointBase);
  int degree_2_angleFP(int degree)
  {
    // Integer math, with a full turn equal to the multiplier: with base 8, 90 degrees gives
    // 90*256/360 = 64.
    return (degree*anglefixedPointMul/360);
  }
  double angleFP_2_rad(double angleFP)
  {
    // Maps back to radians: with base 8, 64 gives 64*PI*360/(180*256) = PI/2.
    return (angleFP*PI*360) /(180*anglefixedPointMul);
  }

  int mathFixedBase = 8;
  int mathFixedMul= (1<< mathFixedBase);
  int I2F(int  value)
  {
    return value * mathFixedMul;
  }
  int I2F(double value)
  {
    // The cast truncates toward zero: with base 8, cos(0) becomes 256 and cos(PI/2), a tiny
    // positive double, becomes 0.
    return (int)(value * mathFixedMul);
  }

  public static void main(String[] args) 
  {
    try
    {
      BuildMathTable m = new BuildMathTable();
      m.exec(args);
    }
    catch(Exception e)
    {
      Dbg("error while executing :" + e);
    }
  }

  void exec(String[] args) throws Exception
  {
    String outDir = "./";

    if (args.length == 0) 
    {
      Dbg("usage:");
      Dbg("    java BuildMathTable -d <outdir> -a <angleFixedBase> -m <fixedPointBase>");
      Dbg("      outdir    : output directory for the math table");
      Dbg("      angleFPBase : fixed point base for the angle ");
      Dbg("                  eg, angle goes from 0-2^angleFPBase");
      Dbg("      FPBase    : output fixed point base");
      Dbg("                  eg, cos(0) = 2^FPBase");

      return;
    }
    for (int i = 0; i < args.length; i++) 
    {
      // Flags are case-insensitive and need a following value; unknown arguments and a flag in
      // last position are skipped, and Integer.decode also accepts hex such as 0x0A.
      if (args[i].compareToIgnoreCase("-d") == 0 && i + 1 < args.length) 
      {
        outDir = args[i+1];
        i ++;
      }
      else
      if (args[i].compareToIgnoreCase("-a") == 0 && i + 1 < args.length) 
      {
        anglefixedPointBase = Integer.decode(args[i+1]);
        anglefixedPointMul = (1<<anglefixedPointBase);
        i ++;
      }
      else
      if (args[i].compareToIgnoreCase("-m") == 0 && i + 1 < args.length) 
      {
        mathFixedBase  = Integer.decode(args[i+1]);
        mathFixedMul= (1<<mathFixedBase);
        i ++;
      }
    }

    Dbg("    angle fixed point base is set to : "+  anglefixedPointBase + " (0-360 deg) = (0-"+ anglefixedPointMul+")");
    Dbg("    math fixed point base is set to  : "+ mathFixedBase + " (0-"+mathFixedMul+")");
    Dbg("    make sure your application is using the same fixed points base");
    Dbg("        --> configure in GLLibConfig.java");

    
    int nbValue;
    int i;

    // cosine table for the first quadrant, 0..90 degrees inclusive
    int A_90  =  degree_2_angleFP(90);
    // 90 degrees is included, so there are 65 entries with base 8 and 257 with -a 10.
    nbValue= A_90 + 1;
    int[] cosine  = new int[nbValue];
    for( i =0; i<nbValue; i++)
    {
      double angle = angleFP_2_rad(i);
      cosine[i] = I2F( Math.cos(angle) );
    }

    ExportTxtArray.binarize("cos",cosine, outDir);
    // SQRTtable is passed as listed and does not depend on -a or -m.
    ExportTxtArray.binarize("sqrt",SQRTtable, outDir);

    
  }
}
