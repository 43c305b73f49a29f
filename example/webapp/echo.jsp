<%@ page import="com.lansalix.xapi.data.*, com.lansalix.xapi.tx.*" %>
<%
    // Reads the posted PlatformData, adds a variable and answers in PlatformXml through the page's out.
    HttpPlatformRequest platformRequest = new HttpPlatformRequest( request );
    platformRequest.receiveData();
    PlatformData data = platformRequest.getData();
    data.addVariable( new Variable( "answer", DataTypes.STRING, "Hello from the example" ) );

    HttpPlatformResponse platformResponse = new HttpPlatformResponse( response, out, request );
    platformResponse.setData( data );
    platformResponse.sendData();
%>
