package com.vallenor.utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Builds a PWG multiplexed print document around one image. The document is header bytes, then the
 * image bytes (from a file or from memory), then tail bytes. output() streams it in pieces.
 */
public class MultipleDocGenerator 
{
	//whether image data is read from a file or from memory
	private boolean isDataFromFile;
	//-------------------------------------------------------------------------------
	
	//the buffer size for reading image data from sdcard
	private static final int BUFFER_SIZE = 4096;
	//--------------------------------------------------------------------------------
	
	//mime multipart content type strings
	private static final String CONTENT_TYPE_JPEG  = "image/jpeg";
	private static final String CONTENT_TYPE_PNG   = "image/png";	
	private static final String CONTENT_DISPOSITION_ATTACHMENT = "attachment";
	private static final String CONTENT_DISPOSITION_INLINE     = "inline";
	private static final String CONTENT_TYPE_XHTML = "application/vnd.pwg-xhtml-print+xml";
	
	//counter for the Content-ID header field values
	static int nextContentId = 719;
	
	private static final String DEFAULT_IMAGE_NAME = "BB-Photo";	
	//-------------------------------------------------------------------------------
	
	//mime multipart total output length
	private int totalOutputSize = 0;
	
	//image file path and binary array
	private String imageFileURL;
	private byte[] imageFileData;
	
	//image file stream
	private FileInputStream imgInputStream;
	
	//image byte size
	private int imageFileSize;
	
	//mime multipart header part
	private byte[] mimeHeader;
	//--------------------------------------------------------------------------------
	
	//mime multipart tail part
	private byte[] mimeTail;

	//utility image buffer for stream in local variable    
	private byte[] imageBuffer;		
	//----------------------------------------------------------------------------------
	/**
	 * Constructor: With one parameter, which is the full path of the image file
	 * @param imgURL :full path of the image file
	 * @throws NullPointerException
	 */
	public MultipleDocGenerator( String imgURL ) throws IOException 
	{
		//one parameter only
		if ( imgURL.equals("") )
		{
			// An empty path is rejected here. A null path throws from equals itself.
			throw new NullPointerException("Image URL is NULL!");
		}        
		
		//set the image URL
		imageFileURL = imgURL;
		
		File file = new File(imageFileURL);
		if(!file.exists())
		{
			throw new IOException("Invalid Image file");
		}
		
		// The length is cast to int, so files longer than Integer.MAX_VALUE bytes wrap.
		imageFileSize = (int)file.length();
		//set the indicator, reading from stream
		isDataFromFile = true;
		
		//set the content type of this mime multipart message
		String ext = null;
		
		// The last four characters, compared without case, decide the type. "a.PNG" is PNG; a path
		// of four characters or fewer, or any other suffix, is treated as JPEG.
		if( imageFileURL.length() > 4 )
		{			
			ext = imageFileURL.substring( imageFileURL.length() - 4 );
		}
		if ( ".png".equalsIgnoreCase(ext)  )
		{
			generate(CONTENT_TYPE_PNG);		
		}
		else
		{
			generate(CONTENT_TYPE_JPEG);	
		}
		
        // Opened once and read in sequence by output(), so output calls must continue in order
        // from the start.
        imgInputStream = new FileInputStream(new File(imageFileURL));  
        imageBuffer =  new byte[BUFFER_SIZE]; 		
	}


	/**
	 * Constructor: With one parameter, the binary array of the image
	 * when produce the mime multipart via the binary data array, it is always JPEG format
	 * @param imgContent : Source image binary content
	 * @throws NullPointerException
	 */
	public MultipleDocGenerator( byte[] imgContent ) throws IOException
	{
		if ( imgContent == null )
		{
			throw new NullPointerException("Image Content Binary Array is NULL!");
		}
		
		//set the image binary data array
		imageFileData = imgContent;
		// The caller's array is kept, not copied.
		imageFileSize = imgContent.length;
		
		//set the indicator, read data from memory
		isDataFromFile = false;
		
		//always JPEG format
		generate(CONTENT_TYPE_JPEG);

	}
	
	public int getTotalLen()
	{
		// For example, a 300-byte header, a 60-byte tail and a 10000-byte image give 10360.
		return 	mimeHeader.length + mimeTail.length + imageFileSize;
	}
	
	/**
	 * After release, output() and getTotalLen() throw NullPointerException.
	 */
	public void release()
	{
		mimeHeader  =  null;
		mimeTail    =  null;
		imageFileSize = 0;	
		imageFileData = null;
		if(imgInputStream != null){
			try {
				imgInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			imgInputStream = null;
		}
		imageBuffer = null;
	}
	
	/**
	 * Writes up to size bytes, resuming where the previous call stopped (totalOutputSize) and
	 * crossing the header, image and tail boundaries. Returns the count written, which is 0 once
	 * everything is sent.
	 */
	public int output(DataOutputStream os,int size)throws IOException{
		if(os==null || size < 0)
		{
			throw new IOException("Invalid Output Argument found!");
		}

		int copyLength = 0;
		
		int currentPartLeftLen = 0;		
		int offset = totalOutputSize;
		int leftLen = size;

		//copy data from mime header part if necessary
		if(offset < mimeHeader.length)
		{
			currentPartLeftLen = mimeHeader.length - offset;
			copyLength = leftLen < currentPartLeftLen ? leftLen : currentPartLeftLen;
			os.write(mimeHeader, offset, copyLength);
			
			leftLen -= copyLength;
			offset  += copyLength;
			
			totalOutputSize += copyLength;
		}
		
		//copy data from image data part if necessary
		if(leftLen > 0)
		{
			// offset now counts from the image start. It is negative only if the header is
			// unfinished, and then leftLen is already 0.
			offset -= mimeHeader.length;
			
			if(offset >= 0 && offset < imageFileSize)
			{
				currentPartLeftLen = imageFileSize - offset;

				if(isDataFromFile)
				{
					//get and write data from sdcard
					copyLength = leftLen < currentPartLeftLen ? leftLen : currentPartLeftLen;
					int requiredLen =  copyLength;
					int readLen = 0;
					
					while(requiredLen > 0)
					{
						// Reads in buffer-sized pieces. For example, 10000 bytes go as 4096, 4096
						// and 1808. A read that returns fewer bytes writes and counts only those.
						readLen = requiredLen > BUFFER_SIZE ? BUFFER_SIZE : requiredLen;							
						readLen = imgInputStream.read(imageBuffer, 0, readLen);
						os.write(imageBuffer, 0, readLen);
						
						requiredLen -= readLen;
						leftLen -= readLen;
						offset  += readLen;
						
						totalOutputSize += readLen;
					}
				}
				else
				{
					copyLength = leftLen < currentPartLeftLen ? leftLen : currentPartLeftLen;
					os.write(imageFileData, offset, copyLength);
					
					leftLen -= copyLength;
					offset  += copyLength;
					
					totalOutputSize += copyLength;
				}
			}
			
			// Restores the absolute offset so the tail step can rebase it.
			offset += mimeHeader.length;
		}
		
		//copy data from mime tail part if necessary
		if(leftLen > 0)
		{
			// With a 300-byte header and a 10000-byte image, absolute offset 10300 becomes tail
			// offset 0.
			offset = offset - mimeHeader.length - imageFileSize;
			
			if(offset >= 0 && offset < mimeTail.length)
			{
				currentPartLeftLen = mimeTail.length - offset;
				copyLength = leftLen < currentPartLeftLen ? leftLen : currentPartLeftLen;
				os.write(mimeTail, offset, copyLength);
				
				leftLen -= copyLength;
				totalOutputSize += copyLength;
			}
		}
		
		return size-leftLen;
	}

	/**
	 * Generate the MIME M-Package
	 * @param imageContentType : MIME type of the image (image/jpeg or image/png)
	 * @throws IOException
	 */
	private void generate( String imageContentType ) throws IOException
	{
		//create mime multipart package string buffer via a ByteArrayOutputStream
		ByteArrayOutputStream baosBuffer = new ByteArrayOutputStream();		
		// Header order: content type, an empty channel 1 chunk, the image part headers on channel
		// 2, the XHTML document on channel 1, then a channel 2 chunk announcing imageFileSize
		// bytes. The image follows via output(), and the tail closes channels 2, 1 and 0 with
		// LAST.
		String contentType = "Content-Type: application/vnd.pwg-multiplexed; " +
				             "type=\"application/vnd.pwg-xhtml-print+xml\"\r\n\r\n";
		baosBuffer.write(contentType.getBytes());		
		baosBuffer.write("CHK 1 0 MORE\r\n\r\n".getBytes());		
		
		//produce the image chunk
		//string buffer to load the image chunk info
		StringBuffer chunkContent = new StringBuffer();
		String fileName = DEFAULT_IMAGE_NAME;
		// Any other type gets no file extension.
		if ( imageContentType.equals(CONTENT_TYPE_JPEG) )
		{			
			fileName += ".jpg";
		}
		else if(imageContentType.equals(CONTENT_TYPE_PNG))
		{
			fileName += ".png";
		}
		//produce the image content header
		generateChunkHeader( chunkContent, fileName, imageContentType, CONTENT_DISPOSITION_ATTACHMENT);
		//image content info
		
		byte[] bContent = chunkContent.toString().getBytes();
		// The length is taken from the encoded bytes, so it matches exactly what is written.
		int chunkLength=bContent.length; 
		StringBuffer chunkInfo = new StringBuffer();
		chunkInfo.append("CHK 2 ");
		chunkInfo.append(chunkLength);
		chunkInfo.append(" MORE\r\n");
		
		baosBuffer.write(chunkInfo.toString().getBytes());
		baosBuffer.write(bContent);
		// Each chunk body is followed by CRLF, which is not counted in chunkLength.
		baosBuffer.write(0x0D);
		baosBuffer.write(0x0A);
		
		//produce the docuemnt chunk
		chunkContent.setLength(0);
		//produce the docuemnt content header
		generateChunkHeader( chunkContent, null, CONTENT_TYPE_XHTML, CONTENT_DISPOSITION_INLINE );
		//xhtml-print document content info		
		generateXhtmlPrintPart( chunkContent );
		bContent = chunkContent.toString().getBytes();
		chunkLength = bContent.length; 
		
		chunkInfo.setLength(0);
		chunkInfo.append("CHK 1 ");
		chunkInfo.append(chunkLength);
		chunkInfo.append(" MORE\r\n");
		baosBuffer.write(chunkInfo.toString().getBytes());
		baosBuffer.write(bContent);		
		baosBuffer.write(0x0D);
		baosBuffer.write(0x0A);
		
		chunkInfo.setLength(0);
		chunkInfo.append("CHK 2 ");
		// The header must end with this announcement so that the image bytes written by output()
		// follow it directly.
		chunkInfo.append(imageFileSize);		
		chunkInfo.append(" MORE\r\n");
		
		baosBuffer.write(chunkInfo.toString().getBytes());
		mimeHeader =  baosBuffer.toByteArray();
		
		baosBuffer.reset();
		// The tail opens with the same CRLF that follows the other chunk bodies, ending the
		// image chunk.
		baosBuffer.write(0x0D);
		baosBuffer.write(0x0A);
		baosBuffer.write("CHK 2 0 LAST\r\n\r\nCHK 1 0 LAST\r\n\r\nCHK 0 0 LAST\r\n".getBytes() );
		mimeTail = baosBuffer.toByteArray();
		
		//close the buffer
		baosBuffer.close();		
	}


	/**
	 * Generate the document chunk header
	 * @param msgPackage   :      the string buffer for chunk header
	 * @param pContentLocation:   attribute of Content-Location
	 * @param pContentType:       attribute of Content-Type
	 * @param pContentDisposition:attribute of Content-Disposition
	 */
	private void generateChunkHeader(StringBuffer msgPackage,
									String pContentLocation,
									String pContentType,
									String pContentDisposition) 
	{

		//Content-ID attribute => like this: <xx.123@photoprint.example>
		//123 is a number increased for each chunk
		msgPackage.append("Content-ID: <xx.");					//fixed prefix
		// Pre-increment, so a counter at 719 yields 720.
		msgPackage.append(++nextContentId); 						//increase number
		msgPackage.append("@photoprint.example>\r\n");
		
		//Content-Location attribute
		if (pContentLocation != null) {
			msgPackage.append("Content-Location: ");
			msgPackage.append(pContentLocation);
			msgPackage.append("\r\n");
		}
		
		//Content-Type attribute
		if (pContentType != null) {
			msgPackage.append("Content-Type: ");
			msgPackage.append(pContentType);
			msgPackage.append("\r\n");
		}
		
		//Content-Disposition attribute
		if (pContentDisposition != null) {
			msgPackage.append("Content-Disposition: ");
			msgPackage.append(pContentDisposition);
			msgPackage.append("\r\n");
		}
	}

	/**
	 * Generate the XHTML Print Schema Related Information
	 */
	private void generateXhtmlPrintPart(StringBuffer msgPackage) 
	{
		msgPackage.append("<?xml version=\"1.0\"?>\r\n");
		msgPackage.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML-Print 1.0//EN\"\r\n");
		msgPackage.append("\"http://www.w3.org/MarkUp/DTD/xhtml-print10.dtd\">\r\n");
		msgPackage.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n");
        msgPackage.append("<body>\r\n<img src=\"cid:xx.");   
        // After the document header's increment, this refers back to the image chunk's id. For
        // example, image 720 and document 721 give cid:xx.720. This holds only if no other header
        // increments the counter in between.
        msgPackage.append(nextContentId-1);                  
        msgPackage.append("@photoprint.example\"/>\r\n</body>\r\n</html>\r\n"); 
	}
}
