/*
 * Turns vertex and index data into OpenGL buffer objects and hands out RenderModels that draw
 * them; the data comes either from raw app resources or from float and short buffers held in
 * memory. LoadMesh caches each Mesh under a string key, so repeat requests share the same GL
 * buffers, while each call still gets its own RenderModel with its own list of render passes. Mesh
 * owns the buffer names, counts and vertex layout. RenderModel.render binds the mesh, which sets
 * the attribute pointers for its format, then issues one glDrawElements per pass. Everything here
 * makes GL calls, so it must run on the thread holding the GL context.
 */
package com.rallerex.android.graphics;

import android.content.res.AssetFileDescriptor;
import android.opengl.GLES20;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ESMeshLoader
{
    public static class Mesh
    {
        /*
         *	Class to store meshes in gl server space
         */
        protected Mesh( int vertexResourceId, int indexResourceId )
        {
            // Resource meshes always use the position, normal, texcoord layout of 32 bytes per
            // vertex, so a 3200-byte vertex resource gives 100 vertices.
            this.mVertexFormat = VertexFormat.VF_3D_3N_2T;
            this.mVertexSize = sizeOfVertex( this.mVertexFormat );

            // Load vertices
            int[] bufferInfo = { 0, 0 };
            loadResourceToBuffer( GLES20.GL_ARRAY_BUFFER, vertexResourceId, bufferInfo );
            this.mVertexBuffer = bufferInfo[ 0 ];
            this.mNumVertices = bufferInfo[ 1 ] / this.mVertexSize;

            // Load indeces
            bufferInfo[ 0 ] = bufferInfo[ 1 ] = 0;
            // bufferInfo was reset to zeros just above, so a failed index load reports size 0
            // instead of the vertex byte count.
            loadResourceToBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, indexResourceId, bufferInfo );
            this.mIndexBuffer = bufferInfo[ 0 ];
            // Indices are unsigned shorts, so the count is bytes over 2; a 600-byte resource gives
            // 300 indices.
            this.mNumIndices = bufferInfo[ 1 ] / getIndexSizeInBytes();
        }

        protected Mesh( ESMeshLoader.RawData rawData )
        {
            this.mVertexFormat = rawData.mVertexFormat;
            this.mVertexSize = sizeOfVertex( this.mVertexFormat );

            // Load vertices
            int[] bufferInfo = { 0, 0 };
            loadBytesToBuffer( GLES20.GL_ARRAY_BUFFER, rawData.mVertexData, bufferInfo );
            this.mVertexBuffer = bufferInfo[ 0 ];
            this.mNumVertices = bufferInfo[ 1 ] / this.mVertexSize;

            // Load indeces if not valid use straight input indeces
            ShortBuffer indexBufferData = rawData.mIndexData;

            // Without an index buffer the vertices are drawn in their stored order, so four
            // vertices get indices 0, 1, 2, 3.
            if ( indexBufferData == null )
            {
                short[] tempData = new short[ this.mNumVertices ];

                for ( short i = 0; i < this.mNumVertices; ++i )
                {
                    tempData[ i ] = i;
                }

                indexBufferData = ShortBuffer.wrap( tempData );
            }

            loadBytesToBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferData, bufferInfo );
            this.mIndexBuffer = bufferInfo[ 0 ];
            this.mNumIndices = bufferInfo[ 1 ] / getIndexSizeInBytes();

            // Only this constructor sets the bounding sphere; meshes built from resource ids
            // return null from getBoundingSphere.
            calculateBoundingSphere( rawData.mVertexData );
        }

        /**
         * The center is the plain mean of the vertex positions and the radius is the largest
         * distance from it; for points at x = 0 and x = 2 the center is 1 and the radius 1.
         */
        private void calculateBoundingSphere( FloatBuffer vertices )
        {
            float[] center = new float[3];

            // Crude center
            center[ 0 ] = center[ 1 ] = center[ 2 ] = 0;

            // Stride is counted in floats: 32 / 4 = 8 for VF_3D_3N_2T or 20 / 4 = 5 for VF_3D_2T.
            // Position is the first three floats of each vertex.
            int stride = this.mVertexSize / 4;
            int count = vertices.capacity() / stride;

            for ( int i = 0; i < vertices.capacity(); i += stride )
            {
                center[ 0 ] += vertices.get( i );
                center[ 1 ] += vertices.get( i + 1 );
                center[ 2 ] += vertices.get( i + 2 );
            }

            center[ 0 ] /= count;
            center[ 1 ] /= count;
            center[ 2 ] /= count;

            // Radius of sphere is the farthest point from the center
            float currentRad2;
		    float radius = 0;

            for ( int i = 0; i < vertices.capacity(); i += stride )
            {
                float x = vertices.get( i ) - center[ 0 ];
                float y = vertices.get( i + 1 ) - center[ 1 ];
                float z = vertices.get( i + 2 ) - center[ 2 ];

                // Squared distances are compared here, and the square root is taken once after the
                // loop.
                currentRad2 = ( x *  x + y * y + z * z );

                if ( currentRad2 > radius )
                { radius = currentRad2; }
            }

            radius = (float) Math.sqrt( radius );
            mBoundingSphere = new Sphere( center, radius );
        }

        /**
         * Offsets are in bytes: normals start after 3 floats (12) and texture coordinates after 6
         * floats (24), or after 3 floats in VF_3D_2T. Attribute indices match the names given in
         * bindAttributesToShader.
         */
        private void prepVertexAttributesForRendering()
        {
            switch ( this.mVertexFormat )
            {
            case VF_3D:
                GLES20.glEnableVertexAttribArray( 0 );
                GLES20.glVertexAttribPointer( 0, 3, GLES20.GL_FLOAT, false, this.mVertexSize, 0 );
                break;
            case VF_3D_3N_2T:
                GLES20.glEnableVertexAttribArray( 0 );
                GLES20.glVertexAttribPointer( 0, 3, GLES20.GL_FLOAT, false, this.mVertexSize, 0 );
                GLES20.glEnableVertexAttribArray( 1 );
                GLES20.glVertexAttribPointer( 1, 3, GLES20.GL_FLOAT, false, this.mVertexSize, 12 );
                GLES20.glEnableVertexAttribArray( 2 );
                GLES20.glVertexAttribPointer( 2, 2, GLES20.GL_FLOAT, false, this.mVertexSize, 24 );
                break;
            case VF_3D_2T:
                GLES20.glEnableVertexAttribArray( 0 );
                GLES20.glVertexAttribPointer( 0, 3, GLES20.GL_FLOAT, false, this.mVertexSize, 0 );
                GLES20.glEnableVertexAttribArray( 1 );
                GLES20.glVertexAttribPointer( 1, 2, GLES20.GL_FLOAT, false, this.mVertexSize, 12 );
                break;
            default:
            }
        }

        public void bind()
        {
            // glVertexAttribPointer captures whichever array buffer is bound, so the vertex buffer
            // must be bound before the attributes are set.
            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, this.mVertexBuffer );
            prepVertexAttributesForRendering();
            GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, this.mIndexBuffer );
        }

        /**
         * glBindAttribLocation only takes effect when the program is next linked, so this must be
         * called before linking for position, normal and texCoord to land on indices 0, 1 and 2.
         */
        public void bindAttributesToShader( int program )
        {
            // TODO:  Might need to check if the attribs are already bound

            switch ( this.mVertexFormat )
            {
            case VF_3D:
                GLES20.glBindAttribLocation( program, 0, "position" );
                break;
            case VF_3D_3N_2T:
                GLES20.glBindAttribLocation( program, 0, "position" );
                GLES20.glBindAttribLocation( program, 1, "normal" );
                GLES20.glBindAttribLocation( program, 2, "texCoord" );
                break;
            case VF_3D_2T:
                GLES20.glBindAttribLocation( program, 0, "position" );
                GLES20.glBindAttribLocation( program, 1, "texCoord" );
                break;
            default:
                break;
            }
        }

        public final Sphere getBoundingSphere()
        {
            return this.mBoundingSphere;
        }

        public int getIndexSizeInBytes()
        {
            // mIndexType is only ever GL_UNSIGNED_SHORT in this class, so this returns 2.
            if ( this.mIndexType == GLES20.GL_UNSIGNED_SHORT )
            { return 2; }

            return 1;
        }

        public int getIndexType()
        {
            return this.mIndexType;
        }

        public int getNumIndices()
        {
            return this.mNumIndices;
        }

        public int getNumVertices()
        {
            return this.mNumVertices;
        }

        public VertexFormat getVertexFormat()
        {
            return this.mVertexFormat;
        }

        private int mVertexBuffer;
        private int mIndexBuffer;
        private int mNumVertices = 0;
        private int mNumIndices = 0;
        private int mVertexSize = 0;
        private VertexFormat mVertexFormat = VertexFormat.VF_3D_3N_2T;
        private int mIndexType = GLES20.GL_UNSIGNED_SHORT;
        private Sphere mBoundingSphere;
    }

    public static class RenderModel
    {
        public static class RenderPass
        {
            public RenderPass( int primitiveType, int offset, int numElements )
            {
                this.mPrimitiveType = primitiveType;
                this.mOffset = offset;
                this.mNumElements = numElements;
            }

            public int mPrimitiveType;
            public int mOffset;
            public int mNumElements;
        }

        /*
         *	Class that creates a renderModel out of a mesh, should be used by anyone who
         *  requires a mesh to be rendered in game world
         */
        public RenderModel( Mesh mesh )
        {
            // This constructor always makes a single triangle-strip pass over every index of the
            // mesh.
            this.mMesh = mesh;
            this.mBytesPerIndex = mMesh.getIndexSizeInBytes();

            // @TODO Build RenderPasses and RawData into the rawData object
            RenderPass renderPass = new RenderPass( GLES20.GL_TRIANGLE_STRIP, 0, this.mMesh.getNumIndices() );
            this.mRenderPasses.add( renderPass );
        }

        public RenderModel( Mesh mesh, RawData rawData )
        {
            this.mMesh = mesh;
            this.mBytesPerIndex = mMesh.getIndexSizeInBytes();

            // @TODO Build RenderPasses and RawData into the rawData object
            RenderPass renderPass = new RenderPass( rawData.mPrimitiveType, 0, this.mMesh.getNumIndices() );
            // The same single pass, but drawn with the primitive type carried in the raw data,
            // such as GL_TRIANGLE_STRIP for ESInteractiveElement's quad.
            this.mRenderPasses.add( renderPass );
        }

        final public Mesh getMesh()
        {
            return mMesh;
        }

        public void render()
        {
            this.mMesh.bind();

            for ( RenderPass renderPass : this.mRenderPasses )
            {
                // mOffset counts indices, so it is turned into the byte offset glDrawElements
                // expects; offset 6 with 2-byte indices starts at byte 12 of the bound index
                // buffer.
                GLES20.glDrawElements( renderPass.mPrimitiveType, renderPass.mNumElements, this.mMesh.getIndexType(), renderPass.mOffset * this.mBytesPerIndex );
            }
        }

        public void setRenderPasses( ArrayList<RenderPass> renderpasses )
        {
            // Replaces the passes entirely and keeps the caller's list, so later changes to that
            // list change what render draws.
            this.mRenderPasses = renderpasses;
        }

        private Mesh mMesh;
        private ArrayList<RenderPass> mRenderPasses = new ArrayList<RenderPass>();
        private int mBytesPerIndex = 1;
    }

    public enum VertexFormat
    {
        // Vertex format enums to help with typing and sizing, as well as
        // creating vbuffers later

        VF_3D,
        VF_3D_2T,
        VF_3D_3N_2T
    }

    /**
     * Size of vertex in bytes
     */
    public static int sizeOfVertex( VertexFormat format )
    {
        // Bytes per vertex are floats times 4: 3 for position, plus 2 texture coordinates, plus 3
        // normal components. An unknown format gives 0.
        switch ( format )
        {
        case VF_3D:
            return 3 * 4;
        case VF_3D_2T:
            return 5 * 4;
        case VF_3D_3N_2T:
            return 8 * 4;
        default:
            return 0;
        }
    }

    public static class RawData
    {
        public RawData( String identifier, FloatBuffer vertexData, ShortBuffer indexData, VertexFormat vertexFormat, int primitiveType )
        {
            this.mIdentifier = identifier;
            this.mVertexData = vertexData;
            this.mIndexData = indexData;
            this.mVertexFormat = vertexFormat;
            this.mPrimitiveType = primitiveType;
        }

        FloatBuffer mVertexData;
        /**
         * May be null, in which case Mesh builds sequential indices.
         */
        ShortBuffer mIndexData;
        VertexFormat mVertexFormat;
        String mIdentifier;
        int mPrimitiveType;
    }

    public ESMeshLoader()
    {
    }


    /*
     * Public
     */
    public RenderModel LoadMesh( int vertexDataResource, int indexDataResource )
    {
        // The cache key joins both ids, so ids 5 and 7 give "5|7", and the same pair always reuses
        // the first Mesh built.
        String name = String.valueOf( vertexDataResource ) + "|" + String.valueOf( indexDataResource );

        if ( !this.mLoadedMeshes.containsKey( name ) )
        {
            // Cache the mesh
            Mesh mesh = new Mesh( vertexDataResource, indexDataResource );
            this.mLoadedMeshes.put( name, mesh );
        }

        return new RenderModel( this.mLoadedMeshes.get( name ) );
    }


    public RenderModel LoadMesh( RawData rawData )
    {
        // Create/load the new mesh or return and prep the already loaded mesh
        String name = rawData.mIdentifier;

        // Keyed only on the identifier: a later call with the same identifier but different
        // buffers gets the first mesh, and only its primitive type is taken from the new RawData.
        if ( !this.mLoadedMeshes.containsKey( name ) )
        {
            // Cache the mesh
            Mesh mesh = new Mesh( rawData );
            this.mLoadedMeshes.put( name, mesh );
        }

        return new RenderModel( this.mLoadedMeshes.get( name ), rawData );
    }


    /*
     * Clean up all loaded mesh data
     */
    public void clearData()
    {
        // Only forgets the cached Mesh objects; the next LoadMesh for any key creates new GL
        // buffers.
        this.mLoadedMeshes.clear();
    }


    /*
     *	Function that loads data to a buffer that exists within a file
     */
    private static void loadResourceToBuffer( int bufferType, int resourceID, int[] bufferInfo )
    {
        // With no Resources set on the renderer nothing is loaded, and bufferInfo keeps its zeros.
        if ( ESOpenGL2Renderer.mResources == null )
        { return; }

        AssetFileDescriptor afd = null;
        FileInputStream inputStream = null;

        try
        {
            afd = ESOpenGL2Renderer.mResources.openRawResourceFd( resourceID );
            inputStream = afd.createInputStream();
            // Maps just the raw resource's region of the file, from its start offset for its
            // length, so glBufferData can read it directly.
            MappedByteBuffer buffer = inputStream.getChannel().map( FileChannel.MapMode.READ_ONLY, afd.getStartOffset(), afd.getLength() );
            bufferInfo[ 1 ] = (int) afd.getLength();

            int[] vertbuffer = { 0 };
            GLES20.glGenBuffers( 1, vertbuffer, 0 );
            bufferInfo[ 0 ] = vertbuffer[ 0 ];

            GLES20.glBindBuffer( bufferType, vertbuffer[ 0 ] );
            GLES20.glBufferData( bufferType, bufferInfo[ 1 ], buffer, GLES20.GL_STATIC_DRAW );
        }
        catch ( IOException ioe )
        {
            // Both calls that can throw IOException run before bufferInfo is written, so callers
            // see size 0 and buffer name 0.
            return;
        }
        finally
        {
            // Both handles are closed on every path; failures while closing are ignored.
            try
            {
                if ( inputStream != null )
                { inputStream.close(); }
                if ( afd != null )
                { afd.close(); }
            }
            catch ( IOException ioe )
            {
            }
        }
    }


    /*
     * Loads data to a buffer that is known and stored into memory
     */
    private static void loadBytesToBuffer( int bufferType, Buffer bufferData, int[] bufferInfo )
    {
        // Element size in bytes comes from the buffer type: shorts 2, floats 4, otherwise 1; a
        // 20-float buffer gives 80 bytes.
        int dataSize = 1;

        if ( bufferData instanceof ShortBuffer )
        { dataSize = 2; }
        else if ( bufferData instanceof FloatBuffer )
        { dataSize = 4; }

        bufferInfo[ 1 ] = ( bufferData.limit() * dataSize );

        int[] vertbuffer = { 0 };
        GLES20.glGenBuffers( 1, vertbuffer, 0 );
        bufferInfo[ 0 ] = vertbuffer[ 0 ];

        GLES20.glBindBuffer( bufferType, vertbuffer[ 0 ] );
        GLES20.glBufferData( bufferType, bufferInfo[ 1 ], bufferData, GLES20.GL_STATIC_DRAW );
    }


    /**
     * Meshes from both LoadMesh overloads share this one map, keyed by id pair or raw identifier.
     */
    private Map<String, Mesh> mLoadedMeshes = new HashMap<String, Mesh>();
}
