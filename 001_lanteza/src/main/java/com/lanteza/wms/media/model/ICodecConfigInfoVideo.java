package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
}
