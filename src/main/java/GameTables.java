/*
 * Holds the game's shared lookup tables as public static fields, all filled once by the static
 * initializer when the class is first used. The fonts are fetched first because cjkCharWidth is
 * measured from smallFont. The pixel sizes come next, derived from BaseScene.scale, and the rest
 * are literal tables. winTargetIds, leaderLossFlags and stageRules are parallel: each has 22 rows
 * indexed by the same row number, and they agree with each other as noted below. Most array fields
 * are not final, so any code can replace or edit them, and every reader sees the change.
 */
import javax.microedition.lcdui.Font;

public final class GameTables {

   /**
    * Not final, so other code may swap the font, but cjkCharWidth keeps the width measured from
    * the font that was set here.
    */
   public static Font smallFont;
   public static Font largeFont;
   /**
    * Pixel width of one character in smallFont, measured once at class initialization and narrowed
    * to a byte.
    */
   public static final byte cjkCharWidth;
   /**
    * dirDx and dirDy form four unit steps by shared index: 0 is (0, -1), 1 is (0, 1), 2 is (-1, 0)
    * and 3 is (1, 0). In MIDP screen coordinates y grows downward, so index 0 points up the
    * screen.
    */
   public static final byte[] dirDx;
   public static final byte[] dirDy;
   public static final byte walkStepPixels;
   public static final short screenWidth;
   public static final short screenHeight;
   /**
    * itemWidth and itemHeight are computed from the same expression, so items are always square.
    */
   public static final byte itemWidth;
   public static final byte itemHeight;
   public static short[][] spawnPoints;
   /**
    * Nine entries, all starting at zero; nothing here sets them afterwards.
    */
   public static byte[] recruitedFlags;
   /**
    * 110 entries. Indices 4, 9, 24, 28, 44, 51, 58, 67 and 79 are never assigned and read as 0.
    * Index 98 is also set to 0 explicitly, so a zero value cannot tell an assigned slot from an
    * unassigned one.
    */
   public static byte[] npcSpriteFiles;
   public static byte[] npcSpriteIds;


   /**
    * 39 entries with values from 0 to 31, the same count as titleNames.
    */
   public static byte[] speakerHeadIds;
   /**
    * The reference is final, but the array elements can still be overwritten.
    */
   public static final String[] titleNames;


   /**
    * Set to null by the initializer. Any element read fails with a NullPointerException until
    * other code assigns an array.
    */
   public static EntityHandler[] itemDefs;


   public static byte[][] winTargetIds;
   /**
    * Each row holds exactly one byte, either 0 or -1.
    */
   public static byte[][] leaderLossFlags;
   /**
    * Each of the 22 rows holds three bytes. The first column runs from 5 to 17, except rows 20 and
    * 21, which hold 100.
    */
   public static final byte[][] stageRules;
   public static final short[][][] shopStock;

   static {
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      cjkCharWidth = (byte)smallFont.charWidth('\u6b63');
      largeFont.charWidth('\u6b63');
      dirDx = new byte[]{0, 0, -1, 1};
      dirDy = new byte[]{-1, 1, 0, 0};
      // These five sizes read BaseScene.scale only at class initialization, so scale must be
      // set before GameTables is first touched and later changes are not reflected. With scale
      // 2: walkStepPixels 8, screen 480 by 640, items 48 by 48. The byte casts wrap once 24 * scale
      // exceeds 127, already at scale 6 (144 becomes -112).
      walkStepPixels = (byte)(4 * BaseScene.scale);
      screenWidth = (short)(240 * BaseScene.scale);
      screenHeight = (short)(320 * BaseScene.scale);
      itemWidth = (byte)(24 * BaseScene.scale);
      itemHeight = (byte)(24 * BaseScene.scale);
      // Twelve (x, y) pairs, all inside the unscaled 240 by 320 size. Unlike the sizes above, they
      // are not multiplied by scale.
      spawnPoints = new short[][]{
              {167, 126}, {209, 39}, {207, 234}, {220, 165},
              {52, 254}, {76, 193}, {178, 240}, {126, 57},
              {131, 247}, {84, 126}, {48, 59}, {173, 30}
      };
      recruitedFlags = new byte[9];
      npcSpriteFiles = new byte[110];
      // Each index is assigned once, so the order of these pairs does not matter. Indices are
      // listed out of sequence, so check for an existing assignment before adding one.
      npcSpriteFiles[1] = 14; npcSpriteFiles[0] = 16;
      npcSpriteFiles[3] = 21; npcSpriteFiles[2] = 21;
      npcSpriteFiles[5] = 18; npcSpriteFiles[6] = 19;
      npcSpriteFiles[7] = 3; npcSpriteFiles[8] = 4;
      npcSpriteFiles[10] = 3; npcSpriteFiles[11] = 4;
      npcSpriteFiles[12] = 1; npcSpriteFiles[13] = 10;
      npcSpriteFiles[15] = 20; npcSpriteFiles[14] = 20;
      npcSpriteFiles[17] = 18; npcSpriteFiles[16] = 18;
      npcSpriteFiles[19] = 18; npcSpriteFiles[18] = 18;
      npcSpriteFiles[20] = 7; npcSpriteFiles[21] = 9;
      npcSpriteFiles[23] = 13; npcSpriteFiles[22] = 13;
      npcSpriteFiles[25] = 1; npcSpriteFiles[26] = 10;
      npcSpriteFiles[27] = 18; npcSpriteFiles[29] = 1;
      npcSpriteFiles[30] = 5; npcSpriteFiles[32] = 21;
      npcSpriteFiles[31] = 21; npcSpriteFiles[33] = 11;
      npcSpriteFiles[34] = 19; npcSpriteFiles[36] = 16;
      npcSpriteFiles[35] = 16; npcSpriteFiles[37] = 23;
      npcSpriteFiles[38] = 11; npcSpriteFiles[39] = 13;
      npcSpriteFiles[41] = 24; npcSpriteFiles[40] = 21;
      npcSpriteFiles[42] = 2; npcSpriteFiles[43] = 15;
      npcSpriteFiles[46] = 21; npcSpriteFiles[45] = 21;
      npcSpriteFiles[47] = 23; npcSpriteFiles[49] = 6;
      npcSpriteFiles[48] = 23; npcSpriteFiles[50] = 4;
      npcSpriteFiles[52] = 18; npcSpriteFiles[53] = 18;
      npcSpriteFiles[54] = 16; npcSpriteFiles[56] = 23;
      npcSpriteFiles[55] = 23; npcSpriteFiles[57] = 8;
      npcSpriteFiles[59] = 7; npcSpriteFiles[60] = 15;
      npcSpriteFiles[61] = 16; npcSpriteFiles[62] = 17;
      npcSpriteFiles[64] = 18; npcSpriteFiles[63] = 18;
      npcSpriteFiles[66] = 17; npcSpriteFiles[65] = 17;
      npcSpriteFiles[68] = 1; npcSpriteFiles[71] = 3;
      npcSpriteFiles[70] = 4; npcSpriteFiles[72] = 18;
      npcSpriteFiles[69] = 7; npcSpriteFiles[73] = 18;
      npcSpriteFiles[75] = 13; npcSpriteFiles[74] = 13;
      npcSpriteFiles[77] = 21; npcSpriteFiles[76] = 21;
      npcSpriteFiles[78] = 8; npcSpriteFiles[80] = 18;
      npcSpriteFiles[82] = 10; npcSpriteFiles[83] = 18;
      npcSpriteFiles[81] = 1; npcSpriteFiles[85] = 10;
      npcSpriteFiles[84] = 18; npcSpriteFiles[86] = 16;
      npcSpriteFiles[88] = 23; npcSpriteFiles[89] = 23;
      npcSpriteFiles[91] = 15; npcSpriteFiles[87] = 21;
      npcSpriteFiles[90] = 24; npcSpriteFiles[92] = 13;
      npcSpriteFiles[94] = 21; npcSpriteFiles[93] = 21;
      npcSpriteFiles[95] = 14; npcSpriteFiles[96] = 11;
      npcSpriteFiles[98] = 0; npcSpriteFiles[97] = 12;
      npcSpriteFiles[100] = 3; npcSpriteFiles[101] = 19;
      npcSpriteFiles[99] = 4; npcSpriteFiles[103] = 7;
      npcSpriteFiles[102] = 3; npcSpriteFiles[105] = 11;
      npcSpriteFiles[106] = 1; npcSpriteFiles[104] = 4;
      npcSpriteFiles[108] = 2; npcSpriteFiles[109] = 6;
      // Same 110 slots and the same unassigned indices as npcSpriteFiles. In these values every
      // entry is at least the matching npcSpriteFiles entry, for example index 41: 24 versus 30.
      npcSpriteFiles[107] = 10; npcSpriteIds = new byte[110];
      npcSpriteIds[1] = 14; npcSpriteIds[0] = 16;
      npcSpriteIds[3] = 24; npcSpriteIds[2] = 24;
      npcSpriteIds[5] = 19; npcSpriteIds[6] = 20;
      npcSpriteIds[7] = 3; npcSpriteIds[8] = 4;
      npcSpriteIds[10] = 3; npcSpriteIds[11] = 4;
      npcSpriteIds[12] = 1; npcSpriteIds[13] = 10;
      npcSpriteIds[15] = 22; npcSpriteIds[14] = 22;
      npcSpriteIds[17] = 19; npcSpriteIds[16] = 19;
      npcSpriteIds[19] = 19; npcSpriteIds[18] = 19;
      npcSpriteIds[20] = 7; npcSpriteIds[21] = 9;
      npcSpriteIds[23] = 13; npcSpriteIds[22] = 13;
      npcSpriteIds[25] = 1; npcSpriteIds[26] = 10;
      npcSpriteIds[27] = 19; npcSpriteIds[29] = 1;
      npcSpriteIds[30] = 5; npcSpriteIds[32] = 24;
      npcSpriteIds[31] = 24; npcSpriteIds[33] = 11;
      npcSpriteIds[34] = 20; npcSpriteIds[36] = 16;
      npcSpriteIds[35] = 16; npcSpriteIds[37] = 29;
      npcSpriteIds[38] = 11; npcSpriteIds[39] = 13;
      npcSpriteIds[41] = 30; npcSpriteIds[40] = 24;
      npcSpriteIds[42] = 2; npcSpriteIds[43] = 15;
      npcSpriteIds[46] = 24; npcSpriteIds[45] = 24;
      npcSpriteIds[47] = 29; npcSpriteIds[49] = 6;
      npcSpriteIds[48] = 29; npcSpriteIds[50] = 4;
      npcSpriteIds[52] = 19; npcSpriteIds[53] = 19;
      npcSpriteIds[54] = 16; npcSpriteIds[56] = 29;
      npcSpriteIds[55] = 29; npcSpriteIds[57] = 8;
      npcSpriteIds[59] = 7; npcSpriteIds[60] = 15;
      npcSpriteIds[61] = 16; npcSpriteIds[62] = 17;
      npcSpriteIds[64] = 19; npcSpriteIds[63] = 19;
      npcSpriteIds[66] = 18; npcSpriteIds[65] = 17;
      npcSpriteIds[68] = 1; npcSpriteIds[71] = 3;
      npcSpriteIds[70] = 4; npcSpriteIds[72] = 19;
      npcSpriteIds[69] = 7; npcSpriteIds[73] = 19;
      npcSpriteIds[75] = 13; npcSpriteIds[74] = 13;
      npcSpriteIds[77] = 25; npcSpriteIds[76] = 25;
      npcSpriteIds[78] = 8; npcSpriteIds[80] = 19;
      npcSpriteIds[82] = 10; npcSpriteIds[83] = 19;
      npcSpriteIds[81] = 1; npcSpriteIds[85] = 10;
      npcSpriteIds[84] = 19; npcSpriteIds[86] = 16;
      npcSpriteIds[88] = 28; npcSpriteIds[89] = 29;
      npcSpriteIds[91] = 15; npcSpriteIds[87] = 25;
      npcSpriteIds[90] = 30; npcSpriteIds[92] = 13;
      npcSpriteIds[94] = 24; npcSpriteIds[93] = 24;
      npcSpriteIds[95] = 14; npcSpriteIds[96] = 11;
      npcSpriteIds[98] = 0; npcSpriteIds[97] = 12;
      npcSpriteIds[100] = 3; npcSpriteIds[101] = 20;
      npcSpriteIds[99] = 4; npcSpriteIds[103] = 7;
      npcSpriteIds[102] = 3; npcSpriteIds[105] = 11;
      npcSpriteIds[106] = 1; npcSpriteIds[104] = 4;
      npcSpriteIds[108] = 2; npcSpriteIds[109] = 6;
      npcSpriteIds[107] = 10;
      // built but never stored in a field
      byte[] unusedCounts = new byte[]{2, 2, 3, 5, 3, 3, 5, 4, 3, 3, 3, 5, 4};
      // Values repeat, for example 19 appears at several positions, so this is not a one-to-one
      // map onto anything.
      speakerHeadIds = new byte[]{0, 4, 3, 1, 5, 2, 6, 8, 7, 16, 14,
              19, 23, 10, 20, 9, 13, 13, 12, 11, 16, 16, 15, 24, 19, 19, 19,
              31, 19, 19, 15, 18, 17, 19, 13, 19, 30, 28, 29};
      // Positions 9 and 20 hold identical strings, so a name alone does not identify a position.
      // Each entry is two to four characters long.
      titleNames = new String[]{"\u592a\u516c\u671b", "\u54ea\u5412", "\u694a\u6229", "\u9f8d\u516c\u4e3b", "\u8607\u8b77", "\u9ec3\u98db\u864e", "\u674e\u9756", "\u571f\u884c\u5b6b", "\u96f7\u9707\u5b50", "\u805e\u4ef2", "\u7d02\u738b", "\u5143\u59cb\u5929\u5c0a", "\u8766\u5175\u968a\u9577", "\u9f9c\u4e1e\u76f8", "\u7ae5\u5b50", "\u61c9\u9f8d", "\u80e1\u559c\u5a9a", "\u67f3\u7435\u7436", "\u4e5d\u5c3e\u72d0", "\u59b2\u5df1", "\u805e\u4ef2", "\u8cbb\u4ef2", "\u86a9\u56c2", "\u58eb\u5175", "\u71c3\u71c8\u53e4\u4f5b", "\u592a\u4e59\u771f\u4eba", "\u8862\u7559\u5b6b", "\u79a6\u528d\u4ed9", "\u96f2\u4e2d\u5b50", "\u9152\u528d\u4ed9", "\u7533\u516c\u8c79", "\u9ed1\u7121\u5e38", "\u767d\u7121\u5e38", "\u5730\u85cf\u4ed9", "\u738b\u8cb4\u4eba", "\u5357\u6975\u4ed9\u7fc1", "\u528d\u9b54", "\u53b2\u9b3c", "\u7f85\u524e"};
      itemDefs = null;
      // Has 22 rows, like leaderLossFlags and stageRules. Many rows are zero-length, so check the
      // length before reading element 0.
      winTargetIds = new byte[][]{new byte[0], new byte[0], {5}, {6}, {8}, new byte[0], new byte[0], new byte[0], new byte[0], {22, 23}, new byte[0], {26, 31}, new byte[0], new byte[0], new byte[0], new byte[0], {50, 51}, new byte[0], {57, 58}, {59, 60}, new byte[0], {61}};
      // The value is -1 in rows 4, 10, 11, 14, 16, 18, 19 and 21, and 0 in all other rows. Those
      // are exactly the rows whose stageRules third column is nonzero.
      leaderLossFlags = new byte[][]{new byte[1], new byte[1], new byte[1], new byte[1], {-1}, new byte[1], new byte[1], new byte[1], new byte[1], new byte[1], {-1}, {-1}, new byte[1], new byte[1], {-1}, new byte[1], {-1}, new byte[1], {-1}, {-1}, new byte[1], {-1}};
      // The middle column is nonzero, from 1 to 7, exactly in the rows where winTargetIds is
      // non-empty (2, 3, 4, 9, 11, 16, 18, 19 and 21). Row 21, for example, pairs middle value 7
      // with target {61}. Keep these tables in step when adding or editing a row.
      stageRules = new byte[][]{{6, 0, 0}, {7, 0, 0}, {10, 1, 0}, {10, 2, 0}, {5, 3, 1}, {9, 0, 0}, {6, 0, 0}, {8, 0, 0}, {7, 0, 0}, {9, 4, 0}, {10, 0, 1}, {10, 5, 1}, {12, 0, 0}, {13, 0, 0}, {12, 0, 1}, {14, 0, 0}, {13, 4, 1}, {15, 0, 0}, {17, 6, 1}, {17, 6, 1}, {100, 0, 0}, {100, 7, 3}};
      // built but never stored in a field
      byte[][] unusedIndexLists = new byte[][]{{0, 1}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 4}, {2, 3}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}};
      // Three tiers of six lists each, every list in ascending order, with list 3 empty in every
      // tier. Each tier contains all entries of the tier before it. For example, list 5 grows from
      // five entries to eight by adding 148, 151 and 153, then to nine by adding 154.
      shopStock = new short[][][]{{{4, 7, 9, 25, 39, 41, 55}, {60, 62, 70, 73}, {76, 78, 82}, new short[0], {86, 88}, {146, 147, 149, 150, 152}}, {{4, 7, 9, 10, 13, 25, 39, 41, 44, 46, 48, 55}, {60, 62, 70, 73}, {76, 78, 82, 84}, new short[0], {86, 88, 91}, {146, 147, 148, 149, 150, 151, 152, 153}}, {{4, 7, 9, 10, 13, 14, 17, 25, 28, 39, 41, 44, 46, 48, 55, 57}, {60, 62, 70, 73}, {76, 78, 82, 84}, new short[0], {86, 88, 91}, {146, 147, 148, 149, 150, 151, 152, 153, 154}}};
   }
}
