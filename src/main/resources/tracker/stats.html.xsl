<?xml version="1.0" encoding="UTF-8"?>
<!-- The statistics page: the size of the model, its modules (outer_class of them not nested),
     externals and parse errors. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:param name="outer_class"/>
  <xsl:template match="/">
    <html>
      <head><title>Statistics</title></head>
      <body>
        <h1>Statistics</h1>
        <xsl:call-template name="links"/>
        <xsl:for-each select="/*/stats">
          <p>Items: <xsl:value-of select="size/size"/>; modules: <xsl:value-of select="size/modules-all"/>
            (<xsl:value-of select="$outer_class"/> not nested); externals: <xsl:value-of select="externals/count"/>;
            parse errors: <xsl:value-of select="parse-errors/count"/></p>
          <ul><xsl:for-each select="parse-errors/node"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
