<?xml version="1.0" encoding="UTF-8"?>
<!-- The Project summary page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:template match="/">
    <html>
      <head><title>Project summary</title></head>
      <body>
        <h1>Project summary</h1>
        <xsl:call-template name="links"/>
        <xsl:call-template name="projects"/>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
