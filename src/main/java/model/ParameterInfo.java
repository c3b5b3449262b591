package model;

/**
 * One parameter definition read from the parameters XML: id, short name, unit and type code
 * (1 int, 2 real, 3 string, 4 int array, 5 real array, 6 string array).
 */
public final class ParameterInfo
{
	public int id;
	public String shortName = "";
	public String unit = "";
	public int type;
}
