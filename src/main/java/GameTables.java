import javax.microedition.lcdui.Font;

/**
 * Static tables and screen metrics, all filled once when the class first initializes.
 */
public final class GameTables {

   public static Font smallFont;
   public static Font largeFont;
   public static final byte cjkCharWidth;
   public static final byte[] deltaTableA;
   public static final byte[] deltaTableB;
   public static final byte tileSize;
   public static final short screenWidth;
   public static final short screenHeight;
   public static final byte itemWidth;
   public static final byte itemHeight;
   public static short[][] spawnPoints;
   public static byte[] stateBuffer;
   public static byte[] skillDamageA;
   public static byte[] skillDamageB;


   public static byte[] levelTable;
   public static final String[] titleNames;


   public static EntityHandler[] handlers;


   public static byte[][] dropTable;
   public static byte[][] extraDropTable;
   public static final byte[][] itemRecipes;
   public static final short[][][] mapLayouts;

   static {
      // In MIDP terms these are FACE_SYSTEM and STYLE_PLAIN, with SIZE_SMALL (8) here and
      // SIZE_LARGE (16) below.
      smallFont = Font.getFont(0, 0, 8);
      largeFont = Font.getFont(0, 0, 16);
      // Measured from the font at initialization; reassigning smallFont later does not update this
      // final width.
      cjkCharWidth = (byte)smallFont.charWidth('\u6b63');
      Font f = largeFont;
      int ignored = f.charWidth('\u6b63');
      // Read at the same index, the two tables give the four unit steps (0,-1), (0,1), (-1,0) and
      // (1,0), so both must keep the same length and order.
      deltaTableA = new byte[]{0, 0, -1, 1};
      deltaTableB = new byte[]{-1, 1, 0, 0};
      // These five sizes read BaseScene.scale only at class initialization, so scale must be
      // set before GameTables is first touched and later changes are not reflected. With scale
      // 2: tileSize 8, screen 480 by 640, items 48 by 48. The byte casts wrap once 24 * scale
      // exceeds 127, already at scale 6 (144 becomes -112).
      tileSize = (byte)(4 * BaseScene.scale);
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
      stateBuffer = new byte[9];
      // Slots are filled out of order. Indices 4, 9, 24, 28, 44, 51, 58, 67 and 79 are never
      // assigned and stay 0, while index 98 is set to 0 explicitly.
      skillDamageA = new byte[110];
      skillDamageA[1] = 14; skillDamageA[0] = 16;
      skillDamageA[3] = 21; skillDamageA[2] = 21;
      skillDamageA[5] = 18; skillDamageA[6] = 19;
      skillDamageA[7] = 3; skillDamageA[8] = 4;
      skillDamageA[10] = 3; skillDamageA[11] = 4;
      skillDamageA[12] = 1; skillDamageA[13] = 10;
      skillDamageA[15] = 20; skillDamageA[14] = 20;
      skillDamageA[17] = 18; skillDamageA[16] = 18;
      skillDamageA[19] = 18; skillDamageA[18] = 18;
      skillDamageA[20] = 7; skillDamageA[21] = 9;
      skillDamageA[23] = 13; skillDamageA[22] = 13;
      skillDamageA[25] = 1; skillDamageA[26] = 10;
      skillDamageA[27] = 18; skillDamageA[29] = 1;
      skillDamageA[30] = 5; skillDamageA[32] = 21;
      skillDamageA[31] = 21; skillDamageA[33] = 11;
      skillDamageA[34] = 19; skillDamageA[36] = 16;
      skillDamageA[35] = 16; skillDamageA[37] = 23;
      skillDamageA[38] = 11; skillDamageA[39] = 13;
      skillDamageA[41] = 24; skillDamageA[40] = 21;
      skillDamageA[42] = 2; skillDamageA[43] = 15;
      skillDamageA[46] = 21; skillDamageA[45] = 21;
      skillDamageA[47] = 23; skillDamageA[49] = 6;
      skillDamageA[48] = 23; skillDamageA[50] = 4;
      skillDamageA[52] = 18; skillDamageA[53] = 18;
      skillDamageA[54] = 16; skillDamageA[56] = 23;
      skillDamageA[55] = 23; skillDamageA[57] = 8;
      skillDamageA[59] = 7; skillDamageA[60] = 15;
      skillDamageA[61] = 16; skillDamageA[62] = 17;
      skillDamageA[64] = 18; skillDamageA[63] = 18;
      skillDamageA[66] = 17; skillDamageA[65] = 17;
      skillDamageA[68] = 1; skillDamageA[71] = 3;
      skillDamageA[70] = 4; skillDamageA[72] = 18;
      skillDamageA[69] = 7; skillDamageA[73] = 18;
      skillDamageA[75] = 13; skillDamageA[74] = 13;
      skillDamageA[77] = 21; skillDamageA[76] = 21;
      skillDamageA[78] = 8; skillDamageA[80] = 18;
      skillDamageA[82] = 10; skillDamageA[83] = 18;
      skillDamageA[81] = 1; skillDamageA[85] = 10;
      skillDamageA[84] = 18; skillDamageA[86] = 16;
      skillDamageA[88] = 23; skillDamageA[89] = 23;
      skillDamageA[91] = 15; skillDamageA[87] = 21;
      skillDamageA[90] = 24; skillDamageA[92] = 13;
      skillDamageA[94] = 21; skillDamageA[93] = 21;
      skillDamageA[95] = 14; skillDamageA[96] = 11;
      skillDamageA[98] = 0; skillDamageA[97] = 12;
      skillDamageA[100] = 3; skillDamageA[101] = 19;
      skillDamageA[99] = 4; skillDamageA[103] = 7;
      skillDamageA[102] = 3; skillDamageA[105] = 11;
      skillDamageA[106] = 1; skillDamageA[104] = 4;
      skillDamageA[108] = 2; skillDamageA[109] = 6;
      // Same 110 slots and the same unassigned indices as skillDamageA. In these values every
      // entry is at least the matching skillDamageA entry, for example index 41: 24 versus 30.
      skillDamageA[107] = 10; skillDamageB = new byte[110];
      skillDamageB[1] = 14; skillDamageB[0] = 16;
      skillDamageB[3] = 24; skillDamageB[2] = 24;
      skillDamageB[5] = 19; skillDamageB[6] = 20;
      skillDamageB[7] = 3; skillDamageB[8] = 4;
      skillDamageB[10] = 3; skillDamageB[11] = 4;
      skillDamageB[12] = 1; skillDamageB[13] = 10;
      skillDamageB[15] = 22; skillDamageB[14] = 22;
      skillDamageB[17] = 19; skillDamageB[16] = 19;
      skillDamageB[19] = 19; skillDamageB[18] = 19;
      skillDamageB[20] = 7; skillDamageB[21] = 9;
      skillDamageB[23] = 13; skillDamageB[22] = 13;
      skillDamageB[25] = 1; skillDamageB[26] = 10;
      skillDamageB[27] = 19; skillDamageB[29] = 1;
      skillDamageB[30] = 5; skillDamageB[32] = 24;
      skillDamageB[31] = 24; skillDamageB[33] = 11;
      skillDamageB[34] = 20; skillDamageB[36] = 16;
      skillDamageB[35] = 16; skillDamageB[37] = 29;
      skillDamageB[38] = 11; skillDamageB[39] = 13;
      skillDamageB[41] = 30; skillDamageB[40] = 24;
      skillDamageB[42] = 2; skillDamageB[43] = 15;
      skillDamageB[46] = 24; skillDamageB[45] = 24;
      skillDamageB[47] = 29; skillDamageB[49] = 6;
      skillDamageB[48] = 29; skillDamageB[50] = 4;
      skillDamageB[52] = 19; skillDamageB[53] = 19;
      skillDamageB[54] = 16; skillDamageB[56] = 29;
      skillDamageB[55] = 29; skillDamageB[57] = 8;
      skillDamageB[59] = 7; skillDamageB[60] = 15;
      skillDamageB[61] = 16; skillDamageB[62] = 17;
      skillDamageB[64] = 19; skillDamageB[63] = 19;
      skillDamageB[66] = 18; skillDamageB[65] = 17;
      skillDamageB[68] = 1; skillDamageB[71] = 3;
      skillDamageB[70] = 4; skillDamageB[72] = 19;
      skillDamageB[69] = 7; skillDamageB[73] = 19;
      skillDamageB[75] = 13; skillDamageB[74] = 13;
      skillDamageB[77] = 25; skillDamageB[76] = 25;
      skillDamageB[78] = 8; skillDamageB[80] = 19;
      skillDamageB[82] = 10; skillDamageB[83] = 19;
      skillDamageB[81] = 1; skillDamageB[85] = 10;
      skillDamageB[84] = 19; skillDamageB[86] = 16;
      skillDamageB[88] = 28; skillDamageB[89] = 29;
      skillDamageB[91] = 15; skillDamageB[87] = 25;
      skillDamageB[90] = 30; skillDamageB[92] = 13;
      skillDamageB[94] = 24; skillDamageB[93] = 24;
      skillDamageB[95] = 14; skillDamageB[96] = 11;
      skillDamageB[98] = 0; skillDamageB[97] = 12;
      skillDamageB[100] = 3; skillDamageB[101] = 20;
      skillDamageB[99] = 4; skillDamageB[103] = 7;
      skillDamageB[102] = 3; skillDamageB[105] = 11;
      skillDamageB[106] = 1; skillDamageB[104] = 4;
      skillDamageB[108] = 2; skillDamageB[109] = 6;
      skillDamageB[107] = 10;
      // built but never stored in a field
      byte[] unusedCounts = new byte[]{2, 2, 3, 5, 3, 3, 5, 4, 3, 3, 3, 5, 4};
      // Holds 39 entries, the same count as titleNames.
      levelTable = new byte[]{0, 4, 3, 1, 5, 2, 6, 8, 7, 16, 14,
              19, 23, 10, 20, 9, 13, 13, 12, 11, 16, 16, 15, 24, 19, 19, 19,
              31, 19, 19, 15, 18, 17, 19, 13, 19, 30, 28, 29};
      // Entries 9 and 20 are the identical string, so look names up by index rather than by
      // content.
      titleNames = new String[]{"\u592a\u516c\u671b", "\u54ea\u5412", "\u694a\u6229", "\u9f8d\u516c\u4e3b", "\u8607\u8b77", "\u9ec3\u98db\u864e", "\u674e\u9756", "\u571f\u884c\u5b6b", "\u96f7\u9707\u5b50", "\u805e\u4ef2", "\u7d02\u738b", "\u5143\u59cb\u5929\u5c0a", "\u8766\u5175\u968a\u9577", "\u9f9c\u4e1e\u76f8", "\u7ae5\u5b50", "\u61c9\u9f8d", "\u80e1\u559c\u5a9a", "\u67f3\u7435\u7436", "\u4e5d\u5c3e\u72d0", "\u59b2\u5df1", "\u805e\u4ef2", "\u8cbb\u4ef2", "\u86a9\u56c2", "\u58eb\u5175", "\u71c3\u71c8\u53e4\u4f5b", "\u592a\u4e59\u771f\u4eba", "\u8862\u7559\u5b6b", "\u79a6\u528d\u4ed9", "\u96f2\u4e2d\u5b50", "\u9152\u528d\u4ed9", "\u7533\u516c\u8c79", "\u9ed1\u7121\u5e38", "\u767d\u7121\u5e38", "\u5730\u85cf\u4ed9", "\u738b\u8cb4\u4eba", "\u5357\u6975\u4ed9\u7fc1", "\u528d\u9b54", "\u53b2\u9b3c", "\u7f85\u524e"};
      // Left null here, so any indexing before another assignment throws NullPointerException.
      handlers = null;
      // Has 22 rows, like extraDropTable and itemRecipes. Many rows are zero-length, so check the
      // length before reading element 0.
      dropTable = new byte[][]{new byte[0], new byte[0], {(byte)5}, {(byte)6}, {(byte)8}, new byte[0], new byte[0], new byte[0], new byte[0], {(byte)22, (byte)23}, new byte[0], {(byte)26, (byte)31}, new byte[0], new byte[0], new byte[0], new byte[0], {(byte)50, (byte)51}, new byte[0], {(byte)57, (byte)58}, {(byte)59, (byte)60}, new byte[0], {(byte)61}};
      // Every row has exactly one element, either 0 (from new byte[1]) or -1.
      extraDropTable = new byte[][]{new byte[1], new byte[1], new byte[1], new byte[1], {-1}, new byte[1], new byte[1], new byte[1], new byte[1], new byte[1], {-1}, {-1}, new byte[1], new byte[1], {-1}, new byte[1], {-1}, new byte[1], {-1}, {-1}, new byte[1], {-1}};
      // Each of the 22 rows has exactly three values.
      itemRecipes = new byte[][]{{(byte)6, (byte)0, (byte)0}, {(byte)7, (byte)0, (byte)0}, {(byte)10, (byte)1, (byte)0}, {(byte)10, (byte)2, (byte)0}, {(byte)5, (byte)3, (byte)1}, {(byte)9, (byte)0, (byte)0}, {(byte)6, (byte)0, (byte)0}, {(byte)8, (byte)0, (byte)0}, {(byte)7, (byte)0, (byte)0}, {(byte)9, (byte)4, (byte)0}, {(byte)10, (byte)0, (byte)1}, {(byte)10, (byte)5, (byte)1}, {(byte)12, (byte)0, (byte)0}, {(byte)13, (byte)0, (byte)0}, {(byte)12, (byte)0, (byte)1}, {(byte)14, (byte)0, (byte)0}, {(byte)13, (byte)4, (byte)1}, {(byte)15, (byte)0, (byte)0}, {(byte)17, (byte)6, (byte)1}, {(byte)17, (byte)6, (byte)1}, {(byte)100, (byte)0, (byte)0}, {(byte)100, (byte)7, (byte)3}};
      // built but never stored in a field
      byte[][] unusedIndexLists = new byte[][]{{0, 1}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 4}, {2, 3}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}};
      // Three layouts of six ascending groups each, with group 3 always empty. Each later layout
      // contains every value of the one before plus extras, for example group 2 gains 84.
      mapLayouts = new short[][][]{{{4, 7, 9, 25, 39, 41, 55}, {60, 62, 70, 73}, {76, 78, 82}, new short[0], {86, 88}, {146, 147, 149, 150, 152}}, {{4, 7, 9, 10, 13, 25, 39, 41, 44, 46, 48, 55}, {60, 62, 70, 73}, {76, 78, 82, 84}, new short[0], {86, 88, 91}, {146, 147, 148, 149, 150, 151, 152, 153}}, {{4, 7, 9, 10, 13, 14, 17, 25, 28, 39, 41, 44, 46, 48, 55, 57}, {60, 62, 70, 73}, {76, 78, 82, 84}, new short[0], {86, 88, 91}, {146, 147, 148, 149, 150, 151, 152, 153, 154}}};
   }
}
