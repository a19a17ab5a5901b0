/**
 * Holds the grid position and stats of one map unit and fills them in from a fixed table keyed by
 * a signed byte id. configure records the id and position, then one switch branch writes the
 * fields for that id. Each monster branch (-25 through -1) sets name, health, attack, defense,
 * gold and spirit. Item branches set category and sometimes a name with an attack or defense
 * bonus. Fields a branch does not touch keep whatever the instance held before, so an instance
 * reused across ids carries earlier values in those fields.
 */
public final class UnitTemplate {
  /**
   * Column and row are stored exactly as passed, with no bounds check; as bytes they are limited
   * to -128 through 127.
   */
  public byte col;
  public byte row;
  /**
   * Written on every configure call before the switch, so it reflects the last id given even when
   * no case matches it.
   */
  public byte typeId;
  public String name;
  public int health;
  public int attack;
  public int defense;
  public int gold;
  public int spirit;
  /**
   * Only item branches set this, using values 5 through 10; monster branches never touch it, so a
   * fresh instance configured as a monster keeps the default 0 here.
   */
  public byte category;
  
  // Negative ids are monsters with full stats; positive ids are items that only set a category.
  public final void configure(byte unitId, byte col, byte row) {
    // Id and position are assigned before the switch so they are recorded even for ids that match
    // no case, such as 0 or 11 through 60.
    this.typeId = unitId;
    this.col = col;
    this.row = row;
    switch(unitId) {
    // Stats do not simply scale with the id's magnitude: -14 has 400 health while -15 has 1300, so
    // read each case rather than deriving values from the id.
    case -25:
      this.name = "堕天使";
      this.health = 50000;
      this.attack = 1500;
      this.defense = 700;
      // Gold and spirit are assigned side by side in every monster case; keep them paired when
      // adding a monster so neither keeps a stale value.
      this.gold = 100;
      this.spirit = 100;
      break;
    case -24:
      this.name = "牛魔王";
      this.health = 10000;
      this.attack = 800;
      this.defense = 450;
      this.gold = 40;
      this.spirit = 45;
      break;
    case -23:
      this.name = "元素使";
      this.health = 2800;
      this.attack = 1200;
      this.defense = 180;
      this.gold = 30;
      this.spirit = 35;
      break;
    case -22:
      this.name = "土元素";
      this.health = 5000;
      this.attack = 400;
      this.defense = 600;
      this.gold = 25;
      this.spirit = 30;
      break;
    case -21:
      this.name = "灵武士";
      this.health = 4000;
      this.attack = 500;
      this.defense = 250;
      this.gold = 25;
      this.spirit = 25;
      break;
    case -20:
      this.name = "重甲兵";
      this.health = 3000;
      this.attack = 350;
      this.defense = 200;
      this.gold = 25;
      this.spirit = 22;
      break;
    case -19:
      this.name = "斗士";
      this.health = 2200;
      this.attack = 300;
      this.defense = 130;
      this.gold = 20;
      this.spirit = 20;
      break;
    case -18:
      this.name = "刺客";
      this.health = 1000;
      this.attack = 400;
      this.defense = 60;
      this.gold = 20;
      this.spirit = 18;
      break;
    case -17:
      this.name = "水元素";
      this.health = 1800;
      this.attack = 140;
      this.defense = 80;
      this.gold = 18;
      this.spirit = 17;
      break;
    case -16:
      this.name = "蝙翼魔";
      this.health = 1700;
      this.attack = 120;
      this.defense = 60;
      this.gold = 17;
      this.spirit = 15;
      break;
    case -15:
      this.name = "狂战士";
      this.health = 1300;
      this.attack = 120;
      this.defense = 55;
      this.gold = 15;
      this.spirit = 12;
      break;
    case -14:
      this.name = "骨法师";
      this.health = 400;
      this.attack = 250;
      this.defense = 50;
      this.gold = 15;
      this.spirit = 12;
      break;
    case -13:
      this.name = "灵弓手";
      this.health = 750;
      this.attack = 90;
      this.defense = 55;
      this.gold = 10;
      this.spirit = 11;
      break;
    case -12:
      this.name = "魔战士";
      this.health = 900;
      this.attack = 75;
      this.defense = 50;
      this.gold = 9;
      this.spirit = 10;
      break;
    case -11:
      this.name = "火元素";
      this.health = 800;
      this.attack = 70;
      this.defense = 40;
      this.gold = 8;
      this.spirit = 9;
      break;
    case -10:
      this.name = "法师";
      this.health = 200;
      this.attack = 150;
      this.defense = 10;
      this.gold = 8;
      this.spirit = 8;
      break;
    case -9:
      this.name = "石像鬼";
      this.health = 600;
      this.attack = 65;
      this.defense = 30;
      // Gold is not ordered by id either: -9 gives 15 gold while -10 and -11 give 8, so rewards
      // must be checked case by case.
      this.gold = 15;
      this.spirit = 7;
      break;
    case -8:
      this.name = "蛇怪";
      this.health = 500;
      this.attack = 55;
      this.defense = 30;
      this.gold = 5;
      this.spirit = 6;
      break;
    case -7:
      this.name = "骨战士";
      this.health = 300;
      this.attack = 35;
      this.defense = 20;
      this.gold = 4;
      this.spirit = 5;
      break;
    case -6:
      this.name = "海妖";
      this.health = 250;
      this.attack = 30;
      this.defense = 20;
      this.gold = 4;
      this.spirit = 4;
      break;
    case -5:
      this.name = "夜怨";
      this.health = 180;
      this.attack = 25;
      this.defense = 15;
      this.gold = 3;
      this.spirit = 3;
      break;
    case -4:
      this.name = "风元素";
      this.health = 150;
      this.attack = 20;
      this.defense = 15;
      this.gold = 2;
      this.spirit = 3;
      break;
    case -3:
      this.name = "眼怪";
      this.health = 100;
      this.attack = 20;
      this.defense = 10;
      this.gold = 2;
      this.spirit = 2;
      break;
    case -2:
      this.name = "粘怪";
      this.health = 70;
      this.attack = 15;
      this.defense = 8;
      this.gold = 1;
      this.spirit = 2;
      break;
    case -1:
      this.name = "侦查眼";
      this.health = 50;
      this.attack = 15;
      this.defense = 6;
      this.gold = 1;
      this.spirit = 1;
      break;
    // Ids 61 through 70 set only category 5 and leave name and all stats as they were before the
    // call.
    case 61:
      this.category = 5;
      break;
    case 62:
      this.category = 5;
      break;
    case 63:
      this.category = 5;
      break;
    case 64:
      this.category = 5;
      break;
    case 65:
      this.category = 5;
      break;
    case 66:
      this.category = 5;
      break;
    case 67:
      this.category = 5;
      break;
    case 68:
      this.category = 5;
      break;
    case 69:
      this.category = 5;
      break;
    case 70:
      this.category = 5;
      break;
    case 71:
      // Sword cases 71 through 75 set name, attack and category but not health, defense, gold or
      // spirit. For example, configuring 71 on an instance last set to -1 leaves defense at 6 from
      // that monster.
      this.name = "精钢剑";
      this.attack = 20;
      this.category = 5;
      break;
    case 72:
      this.name = "青锋剑";
      this.attack = 50;
      this.category = 5;
      break;
    case 73:
      this.name = "斩魔剑";
      this.attack = 80;
      this.category = 5;
      break;
    case 74:
      this.name = "雷电剑";
      this.attack = 120;
      this.category = 5;
      break;
    case 75:
      this.name = "天使圣剑";
      this.attack = 170;
      this.category = 5;
      break;
    case 76:
      // Shield cases 76 through 80 mirror the swords but set defense, leaving attack unchanged
      // from any earlier configure.
      this.name = "木盾";
      this.defense = 25;
      this.category = 5;
      break;
    case 77:
      this.name = "塔盾";
      this.defense = 50;
      this.category = 5;
      break;
    case 78:
      this.name = "龙纹盾";
      this.defense = 80;
      this.category = 5;
      break;
    case 79:
      this.name = "魔皮盾";
      this.defense = 120;
      this.category = 5;
      break;
    case 80:
      this.name = "地狱魔盾";
      this.defense = 170;
      this.category = 5;
      break;
    case 81:
      // Ids 81, 82, 83, 88 and 89 are the only cases giving a category other than 5, mapping to 8,
      // 9, 6, 7 and 10 respectively.
      this.category = 8;
      break;
    case 82:
      this.category = 9;
      break;
    case 83:
      this.category = 6;
      break;
    case 84:
      // Cases 84 through 87 give a name and category 5 but no stat value, so attack and defense
      // stay as before.
      this.name = "魔法地图";
      this.category = 5;
      break;
    case 85:
      this.name = "怪物图鉴";
      this.category = 5;
      break;
    case 86:
      this.name = "天使之翼";
      this.category = 5;
      break;
    case 87:
      this.name = "恶魔之眼";
      this.category = 5;
      break;
    case 88:
      this.category = 7;
      break;
    case 89:
      this.category = 10;
      break;
    // 8, 9 and 10 are the only ids below 61 and above -1 with a case, each setting category 5; any
    // other id leaves the switch having changed only typeId, col and row.
    case 8:
      this.category = 5;
      break;
    case 9:
      this.category = 5;
      break;
    case 10:
      this.category = 5;
      break;
    }
  }
}
