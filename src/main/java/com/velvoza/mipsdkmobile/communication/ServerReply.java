/*
 * Parses a server reply from its raw header bytes, taking the error code at offset 36 through
 * VideoCommand's readInt. A body can be attached later through readTimeStamp. The nested ReplyBody
 * reads a type code and a sub code at fixed offsets and, in one case, a detail value.
 */
package com.velvoza.mipsdkmobile.communication;

public class ServerReply extends VideoCommand
{
	
	private int errorCode = 0;
	private ReplyBody body = null;
	
	public ServerReply(String messageId,byte[] header)
	{
		super(messageId, header);		
		errorCode = readInt(header, 36);
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
	public void readTimeStamp(byte[] body,int ix)
	{
		// Replaces any earlier body; ix is where the body record starts within the array.
		this.body = new ReplyBody(body, ix); 
	}
	
	public ReplyBody getBody()
	{
		return body;
	}
	
	public class ReplyBody
	{
		private int typeCode = 0;
		private int subCode = 0;
		private ReplyDetail detail = null;
		
		public ReplyBody(byte[] body,int ix)
		{
			// At least 16 bytes are needed from ix, so an ix of 4 needs a length of 20. A shorter
			// array or a negative ix leaves both codes at 0 and reads no detail.
			if(body != null && ix >= 0 && body.length >= (ix+16)){
				typeCode = readInt(body, ix+8);
				subCode = readInt(body, ix+12);
				
				// The detail at ix+32 is read only for a non-zero type with sub code 0, and
				// only when the body holds its 4 bytes.
				if(typeCode != 0 && subCode == 0 && body.length >= (ix+36))
					detail = new ReplyDetail(body, ix+32);
			}
		}
		
		/**
		 * Returns 0 when no detail was read, which a caller cannot tell apart from a detail whose
		 * value is 0.
		 */
		public int getDetailValue(){
			if(detail != null) 
				return detail.getValue();
			else 
				return 0;
		}
		
		public class ReplyDetail
		{
			private int value = 0;
			
			public ReplyDetail(byte[] body,int ix)
			{
				value = readInt(body, ix);
			}
			
			public int getValue()
			{
				return value;
			}
		}
		
	}
}
