/**
 * Applies one numbered combat action between two Character objects and keeps the two 5×5 tables
 * its formulas read. Codes 0, 1 and 3 compute physical, magic or hybrid damage and subtract it
 * from the target's hp. Codes -3, -2 and -1 compute the same three values into attacker.damage
 * only. Code 2 heals the target, 4 awards gold and exp, 7 sets a hit threshold, 8 sets skill costs
 * and 10 levels up the attacker. Skill formulas read Skill.skills at the static
 * Character.selectedSkillId, which must be set before the call, and every damage roll comes from
 * GameCanvas.randomInt.
 */
public final class CombatEffects {
    /**
     * Type multipliers in tenths, indexed [target species][attacker species], so both species must
     * be 0 to 4. Through the /1000 or /10000 divisors, 10 is neutral while 13 and 7 scale the
     * result to 1.3 and 0.7. Example: attacker species 0 against target species 3 reads row 3,
     * column 0, which is 7.
     */
    public static final byte[][] typeAdvantage = {
        {10, 7, 10, 13, 10},
        {13, 10, 10, 10, 7},
        {10, 10, 10, 7, 13},
        {7, 10, 13, 10, 13},
        {10, 13, 7, 10, 10}
    };

    /**
     * Stat weights in tenths, indexed [stat kind][attacker species]. Row 0 weights attack, 1 the
     * target's defense, 2 magicAttack, 3 the target's magicDefense and 4 the heal term. Rows 1 and
     * 3 also use the attacker's species. A 12 raises a term by a fifth: species 0 attack 50
     * becomes 50*12/10 = 60.
     */
    public static final byte[][] weightTable = {
        {12, 10, 10, 10, 10},
        {10, 12, 10, 10, 10},
        {10, 10, 10, 12, 10},
        {10, 10, 10, 10, 12},
        {10, 10, 12, 10, 10}
    };

    /**
     * Integer products are built left to right before the last division, which truncates. Any code
     * without a case, and 5, 6 and 9, leaves both characters unchanged.
     */
    public static void applyAction(int action, Character attacker, Character target) {
        switch (action) {
            // Same physical formula as action 0, but stored in attacker.damage with no floor of 1
            // and no change to either hp.
            case -3:
                attacker.damage = (attacker.attack * weightTable[0][attacker.species] / 10
                        - target.defense * weightTable[1][attacker.species] / 10 + 20
                        + attacker.level) * 13 * typeAdvantage[target.species][attacker.species]
                        * GameCanvas.randomInt(90, 110) / 10000;
                return;
            // Counterpart of action 1, written only to attacker.damage, with no floor and no hp
            // change.
            case -2:
                // Skill power comes from Skill.skills[Character.selectedSkillId], a static index,
                // not from the attacker. Half is added flat and half goes inside the scaled sum.
                // With type 10 and roll 100, the /1000 makes the scale exactly 1.0.
                attacker.damage = Skill.skills[Character.selectedSkillId].damage / 2
                        + (attacker.magicAttack * weightTable[2][attacker.species] / 10
                            - target.magicDefense * weightTable[3][attacker.species] / 10
                            + Skill.skills[Character.selectedSkillId].damage / 2 + attacker.level)
                            * typeAdvantage[target.species][attacker.species]
                            * GameCanvas.randomInt(90, 110) / 1000;
                return;
            // Counterpart of action 3, written only to attacker.damage, with no floor and no hp
            // change.
            case -1:
                attacker.damage = Skill.skills[Character.selectedSkillId].damage / 2
                        + (attacker.attack * weightTable[0][attacker.species] / 2 / 10
                            + attacker.magicAttack * weightTable[2][attacker.species] / 2 / 10
                            - target.magicDefense * weightTable[3][attacker.species] / 10
                            + Skill.skills[Character.selectedSkillId].damage / 2 + attacker.level)
                            * typeAdvantage[target.species][attacker.species]
                            * GameCanvas.randomInt(90, 110) / 1000;
                return;
            case 0:
                // Example: attack 50 and defense 30 at species 0 weights 12 and 10, level 5:
                // 60-30+20+5 = 55. Times 13, neutral type 10 and roll 100 gives 715000, and /10000
                // gives 71. So a neutral mid roll scales the sum by 1.3.
                target.damage = (attacker.attack * weightTable[0][attacker.species] / 10
                        - target.defense * weightTable[1][attacker.species] / 10 + 20
                        + attacker.level) * 13 * typeAdvantage[target.species][attacker.species]
                        * GameCanvas.randomInt(90, 110) / 10000;
                // The floor makes every hit cost at least 1 hp, even when the defense term
                // outweighs the rest and the sum goes negative. The hp result is then clamped at
                // 0.
                if (target.damage < 1) {
                    target.damage = 1;
                }
                target.hp -= target.damage;
                if (target.hp < 0) {
                    target.hp = 0;
                }
                return;
            case 1:
                // Example: skill damage 40, magicAttack 60 and magicDefense 20 at species 0
                // weights of 10, level 5. This gives 20 + (60-20+20+5)*10*100/1000 = 20 + 65 = 85.
                target.damage = Skill.skills[Character.selectedSkillId].damage / 2
                        + (attacker.magicAttack * weightTable[2][attacker.species] / 10
                            - target.magicDefense * weightTable[3][attacker.species] / 10
                            + Skill.skills[Character.selectedSkillId].damage / 2 + attacker.level)
                            * typeAdvantage[target.species][attacker.species]
                            * GameCanvas.randomInt(90, 110) / 1000;
                if (target.damage < 1) {
                    target.damage = 1;
                }
                target.hp -= target.damage;
                if (target.hp < 0) {
                    target.hp = 0;
                }
                return;
            case 2:
                // The heal ignores type and defense. Example: magicAttack 30 at weight 10 gives
                // 60, plus skill damage 20 is 80. Scaled by a roll of 90 to 110 over 100, the
                // result is 72 to 88.
                target.damage = (attacker.magicAttack * 2 * weightTable[4][attacker.species] / 10
                        + Skill.skills[Character.selectedSkillId].damage)
                        * GameCanvas.randomInt(90, 110) / 100;
                target.hp += target.damage;
                if (target.hp > target.maxHp) {
                    // The overshoot is taken off damage, so damage reports the hp actually
                    // restored. Example: hp 90, maxHp 100 and heal 80 give hp 170 and damage 80-70
                    // = 10, then hp becomes 100.
                    target.damage -= target.hp - target.maxHp;
                    target.hp = target.maxHp;
                }
                return;
            case 3:
                // Hybrid hit: half the weighted attack plus half the weighted magicAttack, each
                // halved and truncated on its own, set against magicDefense rather than defense.
                target.damage = Skill.skills[Character.selectedSkillId].damage / 2
                        + (attacker.attack * weightTable[0][attacker.species] / 2 / 10
                            + attacker.magicAttack * weightTable[2][attacker.species] / 2 / 10
                            - target.magicDefense * weightTable[3][attacker.species] / 10
                            + Skill.skills[Character.selectedSkillId].damage / 2 + attacker.level)
                            * typeAdvantage[target.species][attacker.species]
                            * GameCanvas.randomInt(90, 110) / 1000;
                if (target.damage < 1) {
                    target.damage = 1;
                }
                target.hp -= target.damage;
                if (target.hp < 0) {
                    target.hp = 0;
                }
                return;
            case 4:
                // Gold rises with each level the target stands above the attacker and falls when
                // it stands below. With battleStarted set, the rise is 4 per level and the fall
                // half a point per level; otherwise they are 2 and 1.
                if (!Character.battleStarted) {
                    if (attacker.level <= target.level) {
                        attacker.gold = (short)(8 + 2 * (target.level - attacker.level));
                    } else {
                        attacker.gold = (short)(8 + target.level - attacker.level);
                    }
                    // A target at 0 hp or below triples the award.
                    if (target.hp <= 0) {
                        attacker.gold *= 3;
                    }
                } else {
                    if (attacker.level <= target.level) {
                        attacker.gold = (short)(10 + 4 * (target.level - attacker.level));
                    } else {
                        attacker.gold = (short)(10 + (target.level - attacker.level) / 2);
                    }
                    if (target.hp <= 0) {
                        attacker.gold *= 3;
                    }
                }
                // A zero or negative award becomes 1. Example with battleStarted false: attacker
                // level 15 against target 5 gives 8-10 = -2, tripled to -6 if defeated, then
                // raised to 1.
                if (attacker.gold <= 1) {
                    attacker.gold = 1;
                }
                // Each full 10 gold gives 1 exp. A nonzero remainder adds 1 more only when gold is
                // at least BattleScene.skillTick. Example: 54 gold gives 5 exp, plus 1 if
                // skillTick is 54 or less.
                attacker.exp += attacker.gold / 10;
                if (attacker.gold % 10 < 10 && attacker.gold % 10 > 0) {
                    if (attacker.gold >= BattleScene.skillTick) {
                        attacker.exp++;
                    }
                }
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                // Threshold bands: at least twice the target's hitRate gives 100. From equal to
                // double maps onto 90 to 100, from half to equal onto 60 to 90, and below half
                // falls under 60.
                if (attacker.hitRate >= 2 * target.hitRate) {
                    attacker.hitThreshold = 100;
                    return;
                } else if (attacker.hitRate >= target.hitRate && attacker.hitRate < 2 * target.hitRate) {
                    // Example: attacker 15 against target 10 gives 5*10/10+90 = 95.
                    attacker.hitThreshold = (byte)((attacker.hitRate - target.hitRate) * 10 / target.hitRate + 90);
                    return;
                } else if (attacker.hitRate < target.hitRate && attacker.hitRate >= target.hitRate / 2 && target.hitRate / 2 > 0) {
                    // Example: attacker 7 against target 10 gives (7-5)*30/5+60 = 72. The
                    // target.hitRate/2 > 0 test keeps the divisor nonzero.
                    attacker.hitThreshold = (byte)((attacker.hitRate - target.hitRate / 2) * 30 / (target.hitRate / 2) + 60);
                    return;
                } else {
                    // Example: attacker 3 against target 10 gives 60+3-5 = 58.
                    attacker.hitThreshold = (byte)(60 + attacker.hitRate - target.hitRate / 2);
                    return;
                }
            case 8:
                // Each cost is the target's matching cost plus twice the attacker's dodgeRate,
                // e.g. 10 + 2*3 = 16. The byte cast wraps any sum above 127.
                attacker.skillCost1 = (byte)(target.skillCost1 + attacker.dodgeRate * 2);
                attacker.skillCost2 = (byte)(target.skillCost2 + attacker.dodgeRate * 2);
                attacker.skillCost3 = (byte)(target.skillCost3 + attacker.dodgeRate * 2);
                return;
            case 9:
                return;
            case 10:
                // level up: find the matching stats entry and apply growth from the equipment table
                PlayerStats stats = null;
                // The loop does not stop at a match, so the last entry whose id equals roleId
                // is used.
                for (int idx = 0; idx < GameScreen.m_party.size(); idx++) {
                    if (((PlayerStats)GameScreen.m_party.elementAt(idx)).id == attacker.roleId) {
                        stats = (PlayerStats)GameScreen.m_party.elementAt(idx);
                    }
                }
                // The party record's accessory value selects the itemDefs entry whose bonuses
                // become this level's stat gains.
                short growthTier = stats.accessory;
                // Level and exp change before the tier check, so the level rises even when the
                // tier has no growth entry. Exp spends 100 and is floored at 0.
                stats.level = ++attacker.level;
                attacker.exp -= 100;
                attacker.exp = attacker.exp < 0 ? 0 : attacker.exp;
                // Only tiers 96 to 145 index a growth entry in GameTables.itemDefs.
                if (growthTier < 96 || growthTier > 145) {
                    return;
                }
                // Gains are stored in tenths and the result truncates. Example: maxHp 120 with
                // hpBonus 35 gives (1200+35)/10 = 123. Only maxHp and maxMp are capped at 999.
                attacker.maxHp = (short)((attacker.maxHp * 10 + GameTables.itemDefs[growthTier].hpBonus) / 10);
                if (attacker.maxHp > 999) {
                    attacker.maxHp = 999;
                }
                // Each new stat is copied into the party record right after it is computed, with
                // magic and resist taking magicAttack and magicDefense. Attack, defense and the
                // magic stats have no cap beyond the short cast.
                stats.maxHp = attacker.maxHp;
                attacker.maxMp = (short)((attacker.maxMp * 10 + GameTables.itemDefs[growthTier].mpBonus) / 10);
                if (attacker.maxMp > 999) {
                    attacker.maxMp = 999;
                }
                stats.maxMp = attacker.maxMp;
                attacker.attack = (short)((attacker.attack * 10 + GameTables.itemDefs[growthTier].attackBonus) / 10);
                stats.attack = attacker.attack;
                attacker.defense = (short)((attacker.defense * 10 + GameTables.itemDefs[growthTier].defenseBonus) / 10);
                stats.defense = attacker.defense;
                attacker.magicAttack = (short)((attacker.magicAttack * 10 + GameTables.itemDefs[growthTier].magicBonus) / 10);
                stats.magic = attacker.magicAttack;
                attacker.magicDefense = (short)((attacker.magicDefense * 10 + GameTables.itemDefs[growthTier].resistBonus) / 10);
                stats.resist = attacker.magicDefense;
                // collect the skills unlocked at or below the new level
                int count = 0;
                // There are five unlock levels, each paired with a skill id. Unlocked ids are
                // packed from slot 0 in this order, so skillIds needs at least five slots.
                // Character.newSkillId gets the skill unlocked exactly at this level; if several
                // match, the last one wins.
                if (attacker.level >= stats.skill1Level) {
                    if (attacker.level == stats.skill1Level) {
                        Character.newSkillId = stats.skill1Id;
                    }
                    attacker.skillIds[0] = stats.skill1Id;
                    count++;
                }
                if (attacker.level >= stats.skill2Level) {
                    if (attacker.level == stats.skill2Level) {
                        Character.newSkillId = stats.skill2Id;
                    }
                    attacker.skillIds[count] = stats.skill2Id;
                    count++;
                }
                if (attacker.level >= stats.skill3Level) {
                    if (attacker.level == stats.skill3Level) {
                        Character.newSkillId = stats.skill3Id;
                    }
                    attacker.skillIds[count] = stats.skill3Id;
                    count++;
                }
                if (attacker.level >= stats.skill4Level) {
                    if (attacker.level == stats.skill4Level) {
                        Character.newSkillId = stats.skill4Id;
                    }
                    attacker.skillIds[count] = stats.skill4Id;
                    count++;
                }
                if (attacker.level >= stats.skill5Level) {
                    if (attacker.level == stats.skill5Level) {
                        Character.newSkillId = stats.skill5Id;
                    }
                    attacker.skillIds[count] = stats.skill5Id;
                    count++;
                }
                // Both records get the same count, 0 to 5. Slots of skillIds at or past count keep
                // whatever they held before.
                stats.skillCount = (byte)count;
                attacker.skillCount = (byte)count;
                return;
        }
    }
}
