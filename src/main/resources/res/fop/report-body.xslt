  <fo:page-sequence master-reference="page">
    <fo:flow flow-name="xsl-region-body">
      <fo:block font-size="20pt" font-weight="bold" space-after="12pt">Device Report</fo:block>
      <xsl:for-each select="/dpr/device">
        <fo:block font-size="14pt" color="orange" space-before="12pt">Device Information</fo:block>
        <fo:block>Name: <xsl:value-of select="deviceName"/></fo:block>
        <fo:block>Model: <xsl:value-of select="deviceModel"/></fo:block>
        <fo:block>iOS: <xsl:value-of select="iOSVersion"/></fo:block>
      </xsl:for-each>
      <xsl:for-each select="/dpr/battery">
        <fo:block font-size="14pt" color="orange" space-before="12pt">Battery Status</fo:block>
        <fo:block>Charge cycles: <xsl:value-of select="cycleCount"/></fo:block>
        <fo:block>Design capacity: <xsl:value-of select="designCapacity"/> mAh</fo:block>
        <fo:block>Full-charge capacity: <xsl:value-of select="capacity"/> mAh</fo:block>
        <fo:block>Health: <xsl:value-of select="format-number(health, '0.0')"/>%</fo:block>
      </xsl:for-each>
      <xsl:for-each select="/dpr/space">
        <fo:block font-size="14pt" color="orange" space-before="12pt">Disk Space</fo:block>
        <fo:block>Advertised capacity: <xsl:value-of select="AdvertisedCapacity"/></fo:block>
        <fo:block>Total disk capacity: <xsl:value-of select="TotalDiskCapacity"/> (<xsl:value-of select="CapacityBytes"/> bytes)</fo:block>
        <fo:block>System capacity: <xsl:value-of select="TotalSystemCapacity"/></fo:block>
        <fo:block>Data capacity: <xsl:value-of select="TotalDataCapacity"/></fo:block>
      </xsl:for-each>
      <fo:block font-size="14pt" color="orange" space-before="12pt">Breakdown of Disk Space</fo:block>
      <xsl:for-each select="/dpr/deviceSpace/size">
        <fo:block><fo:inline background-color="{hex}">&#160;&#160;&#160;&#160;</fo:inline>
          <xsl:text> </xsl:text><xsl:value-of select="name"/>: <xsl:value-of select="size"/></fo:block>
      </xsl:for-each>
      <fo:block font-size="14pt" color="orange" space-before="12pt">Infrequently-Used Apps</fo:block>
      <xsl:for-each select="/dpr/unusedApps/unused">
        <fo:block><xsl:value-of select="name"/> - last used <xsl:value-of select="date"/>, <xsl:value-of select="size"/><xsl:if test="location"> (<xsl:value-of select="location"/>)</xsl:if></fo:block>
      </xsl:for-each>
      <xsl:if test="not(/dpr/unusedApps/unused)"><fo:block>None found.</fo:block></xsl:if>
      <fo:block font-size="14pt" color="orange" space-before="12pt">App Usage</fo:block>
      <xsl:for-each select="/dpr/allApps/app">
        <fo:block><xsl:value-of select="name"/>: <xsl:value-of select="total"/> (app <xsl:value-of select="static"/>, documents <xsl:value-of select="dynamic"/>)<xsl:if test="location"> - <xsl:value-of select="location"/></xsl:if></fo:block>
      </xsl:for-each>
      <xsl:if test="not(/dpr/allApps/app)"><fo:block>None found.</fo:block></xsl:if>
      <fo:block font-size="14pt" color="orange" space-before="12pt">Data for Apps Not Installed</fo:block>
      <xsl:for-each select="/dpr/notInstalledApps/appdata">
        <fo:block><xsl:value-of select="bundleid"/><xsl:if test="size">: <xsl:value-of select="size"/></xsl:if></fo:block>
      </xsl:for-each>
      <xsl:if test="not(/dpr/notInstalledApps/appdata)"><fo:block>None found.</fo:block></xsl:if>
      <xsl:for-each select="/dpr/smsorphans">
        <fo:block font-size="14pt" color="orange" space-before="12pt">SMS Orphans</fo:block>
        <xsl:for-each select="orphan">
          <fo:block><xsl:value-of select="name"/>, <xsl:value-of select="size"/>, <xsl:value-of select="date"/></fo:block>
        </xsl:for-each>
        <fo:block font-weight="bold">Total: <xsl:value-of select="totalsize"/></fo:block>
      </xsl:for-each>
      <fo:block font-size="14pt" color="orange" space-before="12pt">Duplicate Large Files</fo:block>
      <xsl:for-each select="/dpr/duplicateMedia/dupset">
        <fo:block space-before="6pt" font-weight="bold">Duplicate set, <xsl:value-of select="size"/> each</fo:block>
        <xsl:for-each select="instance"><fo:block start-indent="12pt"><xsl:value-of select="."/></fo:block></xsl:for-each>
      </xsl:for-each>
      <xsl:if test="not(/dpr/duplicateMedia/dupset)"><fo:block>None found.</fo:block></xsl:if>
    </fo:flow>
  </fo:page-sequence>
