/*
 * Models one catalogue or inventory item: its kind, equip slot, count, cost, weight, weapon damage
 * and armor stats, plus nested enums for item kinds, slots, weapon traits and browse categories.
 * Each enum's label and code arrays are indexed by ordinal, so they must stay in step with the
 * constant order. Fields feed three serializers: toXml writes short type and property codes,
 * toSaveXml writes ordinals and raw masks along with the inherited source and bookmark state, and
 * toHtml builds a shareable summary. The display helpers derive text from the same fields, and
 * getDamage also depends on the current slot.
 */
package com.belvatix.gamemaster5.model;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.UiUtils;

import java.text.NumberFormat;
import java.util.Locale;

public class Item extends Source {
	
	/**
	 * toSaveXml stores a type by ordinal, so reordering or inserting constants changes how saved
	 * numbers map to types, and labels and codes must be edited at the same position.
	 */
	public enum ItemType {
		GEAR,
		ARMOR_LIGHT,
		ARMOR_MEDIUM,
		ARMOR_HEAVY,
		SHIELD,
		WEAPON_MELEE,
		WEAPON_RANGED,
		AMMO,
		ROD,
		STAFF,
		WAND,
		RING,
		POTION,
		SCROLL,
		WONDROUS_ITEM,
		MONEY;

		final static String[] labels = {
			"Adventuring Gear",
			"Light Armor",
			"Medium Armor",
			"Heavy Armor",
			"Shield",
			"Melee Weapon",
			"Ranged Weapon",
			"Ammunition",
			"Rod",
			"Staff",
			"Wand",
			"Ring",
			"Potion",
			"Scroll",
			"Wondrous Item",
			"Wealth"
		};

		final static String[] codes = {
				"G",
				"LA",
				"MA",
				"HA",
				"S",
				"M",
				"R",
				"A",
				"RD",
				"ST",
				"WD",
				"RG",
				"P",
				"SC",
				"W",
				"$"
		};

		static public String[] getLabels() { return labels; }

		public String getCode() { return codes[ordinal()]; }
		/**
		 * Checks run in order, so a type matching an earlier test never reaches a later one. GEAR,
		 * AMMO and WONDROUS_ITEM match none and fall through to the treasure icon.
		 */
		public int getIcon()
		{
			if (isWeapon()) {
				return R.drawable.ic_circle_weapon;
			}
			if (isArmor() || isShield()) {
				return R.drawable.ic_circle_armor;
			}
			if (isMagicItem()) {
				return R.drawable.ic_circle_wand;
			}
			if (this == MONEY) { return R.drawable.ic_circle_money; }
			return R.drawable.ic_circle_treasure;
		}
		public String getLabel() { return labels[ordinal()]; }
		public boolean isArmor() {
			return this == ARMOR_LIGHT || this == ARMOR_MEDIUM || this == ARMOR_HEAVY;
		}
		public boolean isShield() { return this == SHIELD; }
		public boolean isWeapon()
		{
			return this == WEAPON_MELEE || this == WEAPON_RANGED;
		}
		/**
		 * WONDROUS_ITEM is not included here, although Category.WONDROUS groups it with these
		 * types.
		 */
		public boolean isMagicItem()
		{
			return this == ROD || this == STAFF || this == WAND || this == RING || this == POTION || this == SCROLL;
		}
	}

	public enum EquipSlot {
		UNEQUIPPED,
		EQUIPPED,
		ONE_HAND,
		TWO_HAND,
		OFF_HAND,
		ARMOR,
	}

	/**
	 * Each constant is one bit, 1 << ordinal, in the int mask held by Item.weaponProperties.
	 * toSaveXml writes that mask as a plain number, so reordering constants changes which traits a
	 * stored mask means.
	 */
	public enum WeaponProperty {
		AMMO,
		FINESSE,
		HEAVY,
		LIGHT,
		LOADING,
		REACH,
		SPECIAL,
		THROWN,
		TWO_HANDED,
		VERSATILE,
		MARTIAL,
		;

		final static String[] labels = {
			"Ammunition",
			"Finesse",
            "Heavy",
            "Light",
            "Loading",
            "Reach",
            "Special",
            "Thrown",
            "Two-Handed",
			"Versatile",
            "Martial"
		};

		final static String[] codes = {
				"A",
				"F",
                "H",
                "L",
                "LD",
                "R",
                "S",
                "T",
                "2H",
				"V",
                "M"
		};

		public static int count() { return WeaponProperty.values().length; }

		/**
		 * Walks constants in declaration order and joins matching codes with commas. For example,
		 * bits 258 is 2 (FINESSE, ordinal 1) plus 256 (TWO_HANDED, ordinal 8), which gives "F,2H".
		 * Zero gives an empty string.
		 */
		static public String toCodes(int bits) {
			StringBuilder sb = new StringBuilder();
			for (WeaponProperty p : WeaponProperty.values()) {
				if (p.has(bits)) {
					if (sb.length() > 0) { sb.append(","); }
					sb.append(codes[p.ordinal()]);
				}
			}
			return sb.toString();
		}
		static public String[] getNames() { return labels; }
		/**
		 * Out-of-range indexes are clamped rather than rejected, so -1 yields AMMO and 99 yields
		 * MARTIAL.
		 */
		static public WeaponProperty fromIndex(int index) {
			return values()[UiUtils.clamp(index, 0, count() - 1)];
		}

		public Boolean has(int bits) { return (bits & getBit()) != 0; }

		public int getBit() { return 1 << ordinal(); }
		public String getLabel() { return labels[ordinal()]; }
	}

	/**
	 * getItemTypes and includesType encode the same category-to-type mapping in two forms, so a
	 * change to one must be repeated in the other. BOOKMARK and ALL both reach the default branch
	 * and admit every type.
	 */
	public enum Category {
		BOOKMARK,
		ARMOR,
		WEAPONS,
		GEAR,
		WONDROUS,
		WEALTH,
		ALL;

		final static String[] labels = {
				"Bookmarks",
				"Armor and Shields",
				"Weapons",
				"Adventuring Gear",
				"Wondrous Items",
				"Coins and Gemstones",
				"All"
		};
		public String getLabel() { return labels[ordinal()]; }

		public ItemType[] getItemTypes() {
			switch (this) {
				case ARMOR: return new ItemType[] { ItemType.ARMOR_LIGHT, ItemType.ARMOR_MEDIUM, ItemType.ARMOR_HEAVY, ItemType.SHIELD };
				case WEAPONS: return new ItemType[] { ItemType.WEAPON_MELEE,ItemType.WEAPON_RANGED,ItemType.AMMO };
				case GEAR: return new ItemType[] { ItemType.GEAR };
				case WONDROUS: return new ItemType[] { ItemType.ROD, ItemType.STAFF, ItemType.WAND, ItemType.RING,
						ItemType.POTION, ItemType.SCROLL, ItemType.WONDROUS_ITEM };
				case WEALTH: return new ItemType[] { ItemType.MONEY };
				default: return ItemType.values();
			}
		}

		public boolean includesType(ItemType itemType) {
			switch (this) {
				case ARMOR:
					return (itemType == ItemType.ARMOR_LIGHT
							|| itemType == ItemType.ARMOR_MEDIUM
							|| itemType == ItemType.ARMOR_HEAVY
							|| itemType == ItemType.SHIELD);
				case WEAPONS:
					return itemType == ItemType.WEAPON_MELEE
							|| itemType == ItemType.WEAPON_RANGED
							|| itemType == ItemType.AMMO;
				case GEAR:
					return itemType == ItemType.GEAR;
				case WONDROUS:
					return itemType == ItemType.ROD
							|| itemType == ItemType.STAFF
							|| itemType == ItemType.WAND
							|| itemType == ItemType.RING
							|| itemType == ItemType.POTION
							|| itemType == ItemType.SCROLL
							|| itemType == ItemType.WONDROUS_ITEM;
				case WEALTH:
					return itemType == ItemType.MONEY;
				default:
					return true;
			}
		}
	}

	/**
	 * toXml and toSaveXml omit any field still equal to its default here (GEAR, UNEQUIPPED,
	 * quantity 1, armorClass 10, zeros, empty strings, false). Changing a default therefore
	 * changes which values get written.
	 */
	public Picture image = new Picture();
	public String name = "";
	public String detail = "";
	public String description = "";
	public ItemType type = ItemType.GEAR;
	public Boolean magical = false;
	public EquipSlot slot = EquipSlot.UNEQUIPPED;
	/**
	 * Multiplies value and weight in getTotalWeight, formatValue and describe, and is shown by
	 * getDisplayName only when above 1.
	 */
	public Integer quantity = 1;
	/**
	 * Price in gold pieces per single item. formatValue splits it into gp, sp and cp.
	 */
	public Float value = 0f;
	public Float weight = 0f;
	public String oneHandDamage = "";
	public String twoHandDamage = "";
	public Attack.DamageType damageType = Attack.DamageType.ANY;
	/**
	 * Bitmask of WeaponProperty bits, tested with WeaponProperty.has.
	 */
	public Integer weaponProperties = 0;
	public Integer range = 0;
	public Integer longRange = 0;
	/**
	 * For SHIELD this is a bonus shown signed. For armor it is the base value that armorClassText
	 * extends with the Dex rule.
	 */
	public Integer armorClass = 10;
	public Integer strength = 0;
	public Boolean stealth = false;

	public Item() { }

	/**
	 * The image is rebuilt through the Picture constructor, while every other field is a String,
	 * boxed number or enum, all immutable, so sharing those references between the two items is
	 * harmless.
	 */
	public Item(Item item) {
		image = new Picture(item.image);
		name = item.name;
		detail = item.detail;
		description = item.description;
		type = item.type;
		magical = item.magical;
		slot = item.slot;
		quantity = item.quantity;
		value = item.value;
		weight = item.weight;
		oneHandDamage = item.oneHandDamage;
		twoHandDamage = item.twoHandDamage;
		damageType = item.damageType;
		weaponProperties = item.weaponProperties;
		range = item.range;
		longRange = item.longRange;
		armorClass = item.armorClass;
		strength = item.strength;
		stealth = item.stealth;
	}

	// ==================
	// Serialization
	// ==================
	public String toXml()
	{
		// Type is always written, as its short code. Range becomes one "range/longRange" tag when
		// either part is nonzero. Slot, quantity, image and source are not part of this format.
		StringBuilder sb = new StringBuilder("<item>");
		if (!name.isEmpty()) { sb.append("<name>" + UiUtils.escapeHtml(name) + "</name>"); }
		sb.append("<type>" + type.getCode() + "</type>");
		if (!detail.isEmpty()) { sb.append("<detail>" + UiUtils.escapeHtml(detail) + "</detail>"); }
		if (magical) { sb.append("<magic>YES</magic>"); }
		if (weight != 0) { sb.append("<weight>" + weight.toString() + "</weight>"); }
		if (value != 0) { sb.append("<value>" + value.toString() + "</value>"); }
		if (!description.isEmpty()) { sb.append("<text>" + UiUtils.escapeHtml(description) + "</text>"); }
		if (!oneHandDamage.isEmpty()) { sb.append("<dmg1>" + oneHandDamage + "</dmg1>"); }
		if (!twoHandDamage.isEmpty()) { sb.append("<dmg2>" + twoHandDamage + "</dmg2>"); }
		if (damageType != Attack.DamageType.ANY) { sb.append("<dmgType>" + damageType.getAbbreviation() + "</dmgType>"); }
		if (weaponProperties != 0) {
			sb.append("<property>" + WeaponProperty.toCodes(weaponProperties) + "</property>");
		}
		if (range != 0 || longRange != 0) {
			sb.append("<range>" + range.toString() + "/" + longRange.toString() + "</range>");
		}
		if (armorClass != 10) {
			sb.append("<ac>" + armorClass.toString() + "</ac>");
		}
		if (strength != 0) {
			sb.append("<strength>" + strength.toString() + "</strength>");
		}
		if (stealth) {
			sb.append("<stealth>YES</stealth>");
		}
		sb.append("</item>");
		return sb.toString();
	}

	public String toSaveXml()
	{
		// Enums are written as ordinals and the property mask as a decimal integer. Range and long
		// range get separate tags, each skipped when zero. The image, slot, quantity, source and
		// bookmark state are included here, unlike in toXml.
		StringBuilder sb = new StringBuilder("<item>");
		sb.append(image.toXml());
		if (!name.isEmpty()) { sb.append("<name>" + UiUtils.escapeHtml(name) + "</name>"); }
		if (!detail.isEmpty()) { sb.append("<detail>" + UiUtils.escapeHtml(detail) + "</detail>"); }
		if (!description.isEmpty()) { sb.append("<text>" + UiUtils.escapeHtml(description) + "</text>"); }
		if (type != ItemType.GEAR) { sb.append("<type>" + type.ordinal() + "</type>"); }
		if (magical) { sb.append("<magic>1</magic>"); }
		if (slot != EquipSlot.UNEQUIPPED) { sb.append("<slot>" + slot.ordinal() + "</slot>"); }
		if (quantity != 1) { sb.append("<quantity>" + quantity.toString() + "</quantity>"); }
		if (value != 0) { sb.append("<value>" + value.toString() + "</value>"); }
		if (weight != 0) { sb.append("<weight>" + weight.toString() + "</weight>"); }
		if (!oneHandDamage.isEmpty()) { sb.append("<damage1H>" + oneHandDamage + "</damage1H>"); }
		if (!twoHandDamage.isEmpty()) { sb.append("<damage2H>" + twoHandDamage + "</damage2H>"); }
		if (damageType != Attack.DamageType.ANY) { sb.append("<damageType>" + damageType.ordinal() + "</damageType>"); }
		if (weaponProperties != 0) { sb.append("<weaponProperty>" + weaponProperties.toString() + "</weaponProperty>"); }
		if (range != 0) { sb.append("<weaponRange>" + range.toString() + "</weaponRange>"); }
		if (longRange != 0) { sb.append("<weaponLongRange>" + longRange.toString() + "</weaponLongRange>"); }
		if (armorClass != 10) { sb.append("<ac>" + armorClass.toString() + "</ac>"); }
		if (strength != 0) { sb.append("<strength>" + strength.toString() + "</strength>"); }
		if (stealth) { sb.append("<stealth>1</stealth>"); }
		if (source != SourceType.CUSTOM) { sb.append("<source>" + source.ordinal() + "</source>"); }
		if (bookmarked) { sb.append("<marked>1</marked>"); }
		sb.append("</item>");
		return sb.toString();
	}

	public String toHtml() {
		StringBuilder desc = new StringBuilder();
		desc.append("<b>" + UiUtils.escapeHtml(name) + "</b><br>");
		desc.append("<i>" + type.getLabel() + "</i><br>");
		// Damage comes from getDamage, so a versatile weapon held in TWO_HAND shows its two-hand
		// dice.
		if (type.isWeapon()) {
			desc.append("<b>Damage</b> " + DiceFormula.toDisplayString(getDamage()) + "<br>");
		}
		else if (type.isArmor()) {
			desc.append("<b>Armor Class</b> " + armorClassText() + "<br>");
			if (strength > 0) {
				desc.append("<b>Strength</b> " + strength.toString() + "<br>");
			}
			if (stealth) {
				desc.append("<b>Stealth</b> Disadvantage<br>");
			}
		}
		else if (type.isShield()) {
			desc.append("<b>Armor Class</b> " + armorClassText() + "<br>");
		}
		// Uses the per-item weight, not getTotalWeight, so quantity does not affect this line.
		if (weight > 0)
		{
			desc.append("<b>Weight</b> " + weight + (weight == 1 ? " lb." : " lbs.") + "<br>");
		}
		if (description.length() > 0) {
			desc.append("<br>" + UiUtils.escapeHtml(description) + "<br>");
		}
		desc.append("<br><br>");
		desc.append("Sent from Game Master 5th Edition<br>");
		return desc.toString();
	}

	// ==================
	// User output
	// ==================
	public String getTypeLabel() {
		// Only mundane kinds get the prefix. A magical ARMOR_LIGHT reads "Magical light armor",
		// while ROD through WONDROUS_ITEM keep their plain label whatever the magical flag holds.
		String label = type.getLabel();
		switch (type) {
			case GEAR: case ARMOR_LIGHT: case ARMOR_MEDIUM: case ARMOR_HEAVY: case SHIELD:
			case WEAPON_MELEE: case WEAPON_RANGED: case AMMO:
			if (magical) { label = "Magical " + label.toLowerCase(); }
				break;
		}
		return label;
	}

	/**
	 * Long range is shown only after a positive short range: 80 and 320 give "80/320", 30 and 0
	 * give "30", and 0 and 60 give "".
	 */
	public String getRangeText() {
		String range_text = "";
		if (range > 0) {
			range_text = range.toString();
			if (longRange > 0) {
				range_text += "/" + longRange.toString();
			}
		}
		return range_text;
	}

	public String getWeightText() {
		Float weight = getTotalWeight();
		if (weight > 0) {
			// The total is formatted with US grouping, so 1500 gives "1,500 lbs." and exactly 1
			// gives "1 lb.".
			return NumberFormat.getNumberInstance(Locale.US).format(weight) + ((weight == 1) ? " lb." : " lbs.");
		}
		return "";
	}

	/**
	 * Rounds the total to whole copper first to absorb float error, then splits it. For value 1.23
	 * and quantity 2, val is 2.46, cents is 246, gp is 2, the remainder of 46 gives sp 4 and cp 6,
	 * and the result is "2 gp 4 sp 6 cp". Zero parts are skipped, and a total of zero or less
	 * returns an em dash.
	 */
	public String formatValue() {
		float val = value * quantity;
		if (val > 0) {
			double cents = Math.round(val * 100);
			double gp = Math.floor(cents * 0.01);
			double sp = cents - 100 * gp;
			double cp = sp;
			sp = Math.floor(sp * 0.1);
			cp -= 10 * sp;
			StringBuilder res = new StringBuilder();
			if (gp > 0) {
				res.append((res.length() > 0 ? " " : "") + NumberFormat.getNumberInstance(Locale.US).format((int)gp) + " gp");
			}
			if (sp > 0) {
				res.append((res.length() > 0 ? " " : "") + NumberFormat.getNumberInstance(Locale.US).format((int)sp) + " sp");
			}
			if (cp > 0) {
				res.append((res.length() > 0 ? " " : "") + NumberFormat.getNumberInstance(Locale.US).format((int)cp) + " cp");
			}
			return res.toString();
		}
		return "\u2014";
	}

	/**
	 * Light armor 11 gives "11 + Dex modifier" and medium adds the max 2 note. Heavy armor and
	 * every other type return the bare number.
	 */
	public String armorClassText() {
		if (type == ItemType.SHIELD) {
			return UiUtils.formatSigned(armorClass);
		}
		else if (type == ItemType.ARMOR_LIGHT) {
			return armorClass.toString() + " + Dex modifier";
		}
		else if (type == ItemType.ARMOR_MEDIUM) {
			return armorClass.toString() + " + Dex modifier (max 2)";
		}
		return armorClass.toString();
	}

	public String getDisplayName()
	{
		if (quantity > 1) {
			return name + " \u00D7 " + NumberFormat.getNumberInstance(Locale.US).format(quantity);
		}
		return name;
	}

	public String describe()
	{
		StringBuilder sb = new StringBuilder(getTypeLabel());
		// Uses oneHandDamage directly rather than getDamage, so this summary does not change with
		// the equip slot.
		if (type.isWeapon()) {
			sb.append(", " + DiceFormula.toDisplayString(oneHandDamage) + " " + damageType.getLabel().toLowerCase());
			String classifiers = getPropertyDetails();
			if (!classifiers.isEmpty()) {
				sb.append(", " + classifiers.toLowerCase());
			}
		}
		else if (type.isArmor() || type.isShield()) {
			sb.append(", " + armorClassText() + " AC");
		}
		// Guarded by the same value * quantity > 0 test as formatValue, so the em dash placeholder
		// is never appended.
		if (value * quantity > 0) {
			sb.append(", " + formatValue());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "ITEM " + name;
	}

	public Float getTotalWeight()
	{
		return weight * quantity;
	}

	/**
	 * Two-hand damage is used only when all three hold: twoHandDamage is set, the item sits in
	 * TWO_HAND, and the mask has TWO_HANDED or VERSATILE. Any other case falls back to
	 * oneHandDamage.
	 */
	public String getDamage()
	{
		if (!twoHandDamage.isEmpty() && this.slot == EquipSlot.TWO_HAND) {
			if (WeaponProperty.TWO_HANDED.has(weaponProperties)) {
				return twoHandDamage;
			}
			if (WeaponProperty.VERSATILE.has(weaponProperties)) {
				return twoHandDamage;
			}
		}
		return oneHandDamage;
	}

	public String getPropertyNames()
	{
		StringBuilder sb = new StringBuilder();
		for (WeaponProperty p : WeaponProperty.values()) {
			if (p.has(weaponProperties)) {
				sb.append((sb.length() > 0 ? ", " : "") + p.getLabel());
			}
		}
		return sb.toString();
	}

	/**
	 * Labels follow declaration order and some gain a note: AMMO and THROWN add getRangeText, and
	 * VERSATILE adds the two-hand dice, or the one-hand dice when none are set. For example,
	 * VERSATILE with twoHandDamage "1d10" yields "Versatile (1d10)".
	 */
	public String getPropertyDetails()
	{
		StringBuilder sb = new StringBuilder();
		for (WeaponProperty p : WeaponProperty.values()) {
			if (p.has(weaponProperties)) {
				sb.append((sb.length() > 0 ? ", " : "") + p.getLabel());
				switch (p) {
					case AMMO:
					case THROWN:
						sb.append(" (range " + getRangeText() + ")");
						break;
					case VERSATILE:
						sb.append(" (" + (!twoHandDamage.isEmpty() ? twoHandDamage : oneHandDamage) + ")");
						break;
				}
			}
		}
		return sb.toString();
	}
}
