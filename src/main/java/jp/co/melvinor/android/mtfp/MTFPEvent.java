/*
 * Holds a named event with a fixed number of typed parameter slots. A caller creates it with a
 * slot count, fills slots through setParameter with instances of the inner Parameter subclasses,
 * and reads each one with the getter for its type. Each getter checks the slot's type code first;
 * a mismatch or an empty slot logs a verbose message and returns a default of false, 0, 0.0f or
 * null instead of throwing. The subclasses are inner, not static, classes, so an instance is made
 * through an existing event, as in event.new IntegerParameter(5).
 */
package jp.co.melvinor.android.mtfp;

/*******************************************
 * 	MTFPEventクラス
 *	
 *	イベントデータクラス
 * 
 *******************************************/

public class MTFPEvent {
	private static final String TAG="MTFPEvent";
	/**
	 * Type codes returned by getParameterType and Parameter.getType; NO_TYPE marks a slot that is
	 * still null.
	 */
	public  static int NO_TYPE 	 = -1;
	public  static int BOOLEAN_TYPE 	 = 0;
	public  static int INTEGER_TYPE 	 = 1;
	public  static int FLOAT_TYPE 	 = 2;
	public  static int STRING_TYPE 	 = 3;
	public  static int OBJECT_TYPE 	 = 4;
	public  static int LONG_TYPE 	 = 5;
	
	private String		 eventName;
	private int			parameterNum;
	private Parameter[]	parameters;
	
	/**
	 * The count fixes the array size and all slots start null; an index outside 0 to
	 * parameterNum-1 makes setParameter or any getter throw ArrayIndexOutOfBoundsException, and a
	 * negative count throws NegativeArraySizeException here.
	 */
	public MTFPEvent( String eventName, int parameterNum )
	{
		this.eventName		= eventName;
		this.parameters		= new Parameter[parameterNum];
		this.parameterNum	= parameterNum;
	}
	
	public boolean getBooleanParameter( int paramNum )
	{
		// Example: if slot 0 holds an IntegerParameter, getBooleanParameter(0) sees INTEGER_TYPE,
		// logs and returns false.
		if( getParameterType(paramNum) == BOOLEAN_TYPE )
			return ((BooleanParameter)parameters[paramNum]).getValue();
		else {
			Log.verbose( TAG, "Invalid parameter type." );
			return false;
		}
	}
	
	public String getEventName()
	{
		return eventName;
	}
	
	public float getFloatParameter( int paramNum )
	{
		if( getParameterType(paramNum) == FLOAT_TYPE )
			return ((FloatParameter)parameters[paramNum]).getValue();
		else {
			Log.verbose( TAG, "Invalid parameter type." );
			return 0.0f;
		}
	}
	
	public int getIntegerParameter( int paramNum )
	{
		if( getParameterType(paramNum) == INTEGER_TYPE )
			return ((IntegerParameter)parameters[paramNum]).getValue();
		else {
			Log.verbose( TAG, "Invalid parameter type." );
			return 0;
		}
	}

	public long getLongParameter( int paramNum )
	{
		if( getParameterType(paramNum) == LONG_TYPE )
			return ((LongParameter)parameters[paramNum]).getValue();
		else {
			Log.verbose( TAG, "Invalid parameter type." );
			return 0;
		}
	}
	
	public Object getObjectParameter( int paramNum )
	{
		if( getParameterType(paramNum) == OBJECT_TYPE )
			return ((ObjectParameter)parameters[paramNum]).getValue();
		else {
			Log.verbose( TAG, "Invalid parameter type." );
			return null;
		}
	}
	
	public int getParameterNum()
	{
		return parameterNum;
	}
	
	public int getParameterType( int paramNum )
	{
		// The null check comes before getType, so an empty slot reports NO_TYPE instead of
		// throwing.
		if( parameters[paramNum] == null )
			return NO_TYPE;
		else {
			return parameters[paramNum].getType();
		}
	}
	
	public String getStringParameter( int paramNum )
	{
		// Null comes back both for a mismatch and for a StringParameter holding null, so null
		// alone does not tell them apart.
		if( getParameterType(paramNum) == STRING_TYPE )
			return ((StringParameter)parameters[paramNum]).getValue();
		else {
			Log.verbose( TAG, "Invalid parameter type." );
			return null;
		}
	}

	public void setParameter( int paramNum, Parameter parameter )
	{
		// Replaces whatever the slot held; passing null empties it again.
		parameters[paramNum] = parameter;
	}
	
	/**
	 * Kept apart from the int codes; Parameter.getType converts one to the other.
	 */
	public enum ParameterType {
		BOOLEAN, INTEGER, FLOAT, STRING, OBJECT, LONG
	}
	
	public class Parameter {
		private ParameterType type;
		public Parameter( ParameterType type )
		{
			this.type = type;
		}
		public int getType() {
			// Maps each constant to the int code of the same name; a null type makes the switch
			// throw NullPointerException rather than reach default.
			switch( type )
			{
				case BOOLEAN:
					return BOOLEAN_TYPE;
				case INTEGER:
					return INTEGER_TYPE;
				case FLOAT:
					return FLOAT_TYPE;
				case STRING:
					return STRING_TYPE;
				case OBJECT:
					return OBJECT_TYPE;
				case LONG:
					return LONG_TYPE;
				default:
					return NO_TYPE;
			}
		}
	}
	
	public class BooleanParameter extends Parameter {
		private boolean value;
		public BooleanParameter( boolean value )
		{
			super( ParameterType.BOOLEAN );
			this.value = value;
		}
		public boolean getValue() { return value; }
	}
	
	public class IntegerParameter extends Parameter {
		private int value;
		public IntegerParameter( int value )
		{
			super( ParameterType.INTEGER );
			this.value = value;
		}
		public int getValue() { return value; }
	}
	
	public class FloatParameter extends Parameter {
		private float value;
		public FloatParameter( float value )
		{
			super( ParameterType.FLOAT );
			this.value = value;
		}
		public float getValue() { return value; }
	}
	
	public class StringParameter extends Parameter {
		private String value;
		public StringParameter( String value )
		{
			super( ParameterType.STRING );
			this.value = value;
		}
		public String getValue() { return value; }
	}

	public class ObjectParameter extends Parameter {
		private Object value;
		public ObjectParameter( Object value )
		{
			super( ParameterType.OBJECT );
			this.value = value;
		}
		public Object getValue() { return value; }
	}

	public class LongParameter extends Parameter {
		private long value;
		public LongParameter( long value )
		{
			super( ParameterType.LONG );
			this.value = value;
		}
		public long getValue() { return value; }
	}
}
